/*
 * Builds the supporting data for the single contact record view. It adds a browser parameter, and
 * a canadd parameter taken from the session user's permission slip to themselves. It then adds the
 * list of non-deleted categories and a list of exactly ten custom field definitions. Each database
 * section has its own catch, so a failure while reading categories does not stop the custom fields
 * from being written.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPCategoryIterator;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContactRecordDisplayGenerator extends ContactDisplayGenerator {

	/* ---------- Constants --------------- */
	public static final String HTTP_BROWSER = "browser";
	public static final String HTTP_CANADD = "canadd";
	public static final String XML_CATEGORYLIST = "categorylist";
	public static final String XML_CATEGORY = "category";
	public static final String XML_DEFAULTCATEGORY = "defaultcategory";
	public static final String XML_CUSTOMFIELDLIST = "customfieldlist";
	public static final String XML_CUSTOMFIELD = "customfield";
	
	
	public ContactRecordDisplayGenerator(ClientSession session, String browserName)
	{
		super(session);
		m_browserName = browserName;
	}
	
	public String GetRootName()
	{
		return "contactrecordview";
	}	

  public void CreateXML(Document xmlDoc)
  {
  	super.CreateXML(xmlDoc);
  	
  	Element rootE = xmlDoc.getDocumentElement();
  	Element paramsE = GetHttpParamsElement();
  	
  	Element browserElement = xmlDoc.createElement("param");
  	browserElement.setAttribute("name", HTTP_BROWSER);
  	browserElement.setAttribute("value", m_browserName);
  	paramsE.appendChild(browserElement);
  
 		String sessionUsername = m_session.GetUsername();

		String servername = OTPServer.GetServer().GetServerName();
		// The slip goes from the user to the same user on this server, and its CanAddContacts
		// value becomes the canadd parameter. An exception here is outside any try block and
		// propagates to the caller.
		OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(
				new OTPName(sessionUsername, servername),
				new OTPName(sessionUsername, servername)
				);
 		
 		// send can add property so we know if we can create new contacts
  	Element permElement = xmlDoc.createElement("param");
  	permElement.setAttribute("name", HTTP_CANADD);
  	permElement.setAttribute("value", Boolean.toString(slip.CanAddContacts()));
  	paramsE.appendChild(permElement);
 		
  	// send category list
  	Element categorylistE = xmlDoc.createElement(XML_CATEGORYLIST);
  	// The list element is attached before loading, so it is present but empty if reading
  	// categories fails.
  	rootE.appendChild(categorylistE);
  	try {
  		OTPCategoryIterator catiter = OTPServer.GetServer().GetDBAccess().GetOTPCategoryIterator(true);
  		while(catiter.hasMoreElements())
  		{
  			OTPCategory myCat = (OTPCategory)catiter.nextElement();
  			// Deleted categories are left out, including any default one.
  			if(!myCat.IsDeleted())
  			{
  				Element categoryE = xmlDoc.createElement(XML_CATEGORY);
  				myCat.GetCategoryContents(categoryE);
  				categorylistE.appendChild(categoryE);
  				// A default category appears twice: once in the list and once as its own
  				// defaultcategory element under the root. Each default category found adds one
  				// such element.
  				if(myCat.IsDefault())
  				{
  					Element defaultCategoryE = xmlDoc.createElement(XML_DEFAULTCATEGORY);
  					myCat.GetCategoryContents(defaultCategoryE);
  				 	rootE.appendChild(defaultCategoryE);
  				}
  			}
  		}
  		catiter.close();
  	}
  	catch (Exception e)
  	{
  		// The failure is logged at level 2, and the list keeps the categories appended before the
  		// exception.
  		OTPUtils.Log("Error getting categories " + e.toString(), 2);
  	}
  	
  	// send custom field definitions
  	Element customfieldlistE = xmlDoc.createElement(XML_CUSTOMFIELDLIST);
  	// Attached before the loop, so the list exists even if reading the fields fails at once.
  	rootE.appendChild(customfieldlistE);
  	// get 10 custom fields
  	try{
  		// Slots 1 through 10 are always written. A missing field 3, for example, becomes number
  		// "3" with the name "Custom Field 3".
  		for( int i = 1; i <= 10; i++)
  		{
  			OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(i, (short)0);
  			Element fieldE = xmlDoc.createElement(XML_CUSTOMFIELD);
  			if(field != null)
  				field.GetCustomFieldContents(fieldE);
  			else{
  				fieldE.setAttribute("number", Integer.toString(i));
  				fieldE.setAttribute("name", "Custom Field " + i);
  			}
  			customfieldlistE.appendChild(fieldE);
  		}
  	}
  	catch (Exception e)
  	{
  		// An exception ends the loop, so the list holds only the fields read before the failure.
  		OTPUtils.Log("Error getting custom fields " + e.toString(), 2);
  	}
  }
  
  private String m_browserName;
}

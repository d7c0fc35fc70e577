/*
 * Builds the page for a single contact record. On top of the shared contact view XML it adds HTTP
 * params for the browser name, the user's right to add contacts and whether online appointment
 * scheduling is active. It then appends a category list with the default category repeated on its
 * own, and a list of exactly ten custom field slots. Failures in the category or custom field
 * sections are logged and that section is left partly filled.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.iterators.OTPCategoryIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Title: ContactRecordDisplayGenerator</p>
 *
 * <p>Description: generator for single contact display page
 * </p>
 *
 */
public class ContactRecordDisplayGenerator extends ContactDisplayGenerator
{
  public static final String HTTP_BROWSER = "browser";
  public static final String HTTP_CANADD = "canadd";
  public static final String HTTP_ONLINEAPPTSCHEDACTIVE = "onlineapptschedactive";

  public static final String XML_CATEGORYLIST = "categorylist";
  public static final String XML_CATEGORY = "category";
  public static final String XML_DEFAULTCATEGORY = "defaultcategory";
  public static final String XML_CUSTOMFIELDLIST = "customfieldlist";
  public static final String XML_CUSTOMFIELD = "customfield";

  private String m_browserName;

  public ContactRecordDisplayGenerator(ClientSession session,
                                       String browserName)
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

    // add in the session's permissions
    String sessionUsername = m_session.GetUsername();
    String servername = OTPServer.GetServer().GetServerName();

    // The session user appears as both parties, so canadd reflects the user's rights over their
    // own contacts.
    OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(
         new OTPName(sessionUsername, servername),
         new OTPName(sessionUsername, servername));

    Element permElement = xmlDoc.createElement("param");
    permElement.setAttribute("name", HTTP_CANADD);
    permElement.setAttribute("value", Boolean.toString(slip.CanAddContacts()));
    paramsE.appendChild(permElement);

    permElement = xmlDoc.createElement("param");
    permElement.setAttribute("name", HTTP_ONLINEAPPTSCHEDACTIVE);
    permElement.setAttribute("value", Boolean.toString(m_Server.OnlineSchedulingActive()));
    paramsE.appendChild(permElement);

    // add in all the categories
    Element categorylistE = xmlDoc.createElement(XML_CATEGORYLIST);
    rootE.appendChild(categorylistE);

    try {
      OTPCategoryIterator catiter = OTPServer.GetServer().GetDBAccess()
          .GetOTPCategoryIterator(true);

      // Deleted categories are skipped. Any non-deleted default category is written twice: once
      // inside the list and once as a separate defaultcategory element directly under the root, so
      // several defaults give several such elements.
      while (catiter.hasMoreElements()) {
        OTPCategory myCat = (OTPCategory)catiter.nextElement();

        if (!myCat.IsDeleted()) {
          Element categoryE = xmlDoc.createElement(XML_CATEGORY);
          myCat.GetCategoryContents(categoryE);

          categorylistE.appendChild(categoryE);

          if (myCat.IsDefault()) {
            Element defaultCategoryE = xmlDoc.createElement(XML_DEFAULTCATEGORY);
            myCat.GetCategoryContents(defaultCategoryE);

            rootE.appendChild(defaultCategoryE);
          }
        }
      }

      catiter.close();
    } catch (Exception e) {
      // Any exception during iteration is logged at level 2. Categories already appended stay, and
      // the method goes on to the custom fields.
      OTPUtils.Log("Error getting categories " + e.toString(), 2);
    }

    // add in the custom fields (even blank)
    Element customfieldlistE = xmlDoc.createElement(XML_CUSTOMFIELDLIST);
    rootE.appendChild(customfieldlistE);

    try {
      // The slot numbers are fixed at 1 to 10 so the page always shows ten fields. A missing field
      // gets a placeholder with only its number and a default name; for example, slot 3 becomes
      // "Custom Field 3".
      for (int i = 1; i <= 10; i++) {
        OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(
            i, (short) 0);
        Element fieldE = xmlDoc.createElement(XML_CUSTOMFIELD);

        if (field != null)
          field.GetCustomFieldContents(fieldE);
        else {
          fieldE.setAttribute("number", Integer.toString(i));
          fieldE.setAttribute("name", "Custom Field " + i);
        }

        customfieldlistE.appendChild(fieldE);
      }
    } catch (Exception e) {
      // An exception ends the loop, so slots after the failing one are absent from the list.
      OTPUtils.Log("Error getting custom fields " + e.toString(), 2);
    }
  }
}

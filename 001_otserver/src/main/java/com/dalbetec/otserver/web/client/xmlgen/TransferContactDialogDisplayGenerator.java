/*
 * Builds the XML for a dialog that transfers one contact to another owner. It records the contact
 * id on the action element. It flags whether the contact's owner has a sharing slip with the
 * logged-in user that allows transferring the owner's contacts. It then lists as candidate owners
 * the users on this server whose slip with the logged-in user allows contacts to be transferred to
 * them. The user the session last transferred to is marked as selected.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransferContactDialogDisplayGenerator extends DialogDisplayGenerator
{
	  public static final String XML_LIST = "list";
	  public static final String XML_LISTITEM = "listitem";
	  public static final String XML_TYPE = "type";
	  public static final String XML_SELECTED = "selected";
	  public static final String XML_OWNER = "owner";
	  public static final String XML_CONTACTID = "contactid";
	  public static final String XML_CANTRANSFERCURRENT = "cantransfercurrent";

	  /**
	   * Id of the contact being transferred; CreateXML passes it to the server lookup and writes
	   * it back as an attribute.
	   */
	  private String m_contactid;


	  /** Creates a new instance of TransferContactDialogDisplayGenerator */
	  public TransferContactDialogDisplayGenerator( ClientSession session, String contactid )
	  {
		super( session );
	  	m_contactid = contactid;
	  }

	  public String GetRootName()
	  {
	    return "transfercontactdialog";
	  }
	  
	  public String GetDisplayName()
	  {
	    String name = "Transfer Contact";
	    return name;
	  }
	  public String GetAction()
	  {
	    return "/otweb/OTPClientTransferContact";
	  }
	  
	  public void CreateXML( Document xmlDoc )
	  {
	    super.CreateXML( xmlDoc );	    
	    Element rootE = xmlDoc.getDocumentElement();
	    
	    // transfer the id of contact to be transferred
	    m_actionElement.setAttribute( XML_CONTACTID , m_contactid );
	    
	    // check if permission exists for transferring contacts owned by the current user
	    OTPContact contact = OTPServer.GetServer().GetContact( m_contactid );
		// The slip is looked up from the contact's owner to the current user, so the flag reflects
		// what that owner allows.
		OTPPermissionSlip slip = OTPServer.GetServer().GetSharing(  
			     contact.GetOwnedBy().GetName(), 
			     ( OTPServer.GetServer().GetUser( m_session.GetUsername())).GetName());    		    	  
		
		// flag whether the current contact may be transferred
	    if( slip.CanTransferMyContacts()) {
       	   m_actionElement.setAttribute( XML_CANTRANSFERCURRENT, "true" );	    		
	    }
	    else {
	       m_actionElement.setAttribute( XML_CANTRANSFERCURRENT, "false" );	    		
	    }
	    
	    // create the element for the list
	    Element listE = xmlDoc.createElement( XML_LIST );
	    rootE.appendChild( listE );

	   String serverName = m_Server.GetServerName();
		  String loggedUser = m_session.GetUsername();

		  try
		  {
			OTPUserIterator useriter = m_Server.GetDBAccess().GetOTPUserIterator(true,false );

			// The scan also stops early once the server reports Done, which can leave the list
			// partly filled.
			while( useriter.hasMoreElements() && 
					OTPServer.GetServer().Done() == false )
			{
			  OTPUser otpUser = (OTPUser)useriter.nextElement();
	    	  OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(  
	    			  				otpUser.GetName(), 
	    			  				new OTPName( loggedUser, m_Server.GetServerName()));
			  // A null server name lets users from any server through; otherwise only users whose
			  // server name matches are listed.
			  if ( ( (serverName == null) || 
					(otpUser.GetServerName().equals( serverName )) ) &&
					( sessionuserSlip.CanTransferContactsToMe())){
				  String userName = otpUser.GetUserName();
				  Element listItemE = xmlDoc.createElement(XML_LISTITEM);
			      listItemE.setAttribute(XML_TYPE, XML_OWNER );
			      listItemE.setAttribute("value", userName );
			      listItemE.setAttribute("display", userName );
			      // Pre-selects the owner this session last transferred to, so a repeated transfer
			      // defaults to the same user.
			      listItemE.setAttribute(XML_SELECTED, 
									userName.equals( (((ClientSession)m_session).GetLastOwnerTransfer() ) ) ?
									  					"yes" : "no" );
			      listE.appendChild(listItemE);
			  }
			}
			useriter.close();
		    }
			catch ( Exception e )
			{
			  // Any failure during the scan is only logged at level 2; items already appended stay
			  // in the list and the dialog is still produced.
			  OTPUtils.Log( "Error getting user names " + e.toString(), 2 );
			}
		  }
	}

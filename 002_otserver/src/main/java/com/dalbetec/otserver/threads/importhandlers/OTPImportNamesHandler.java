package com.dalbetec.otserver.threads.importhandlers;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////
// This Thread handles the import needs based on changes set in the import file types
////////////////////////////////////////////////////////////////////////
public class OTPImportNamesHandler extends OTPImportDelimitedHandler
{
       //vector of header fields
       private final static int cNumNameHeaders =   6;
       /**
        * Header order matters: FindHeader returns the position in this array, and that index is
        * passed to ImportNameData as the field code.
        */
       private final static String cNameHeaders[] =
       {
              "Name",                                      //login name for the user data
              "Password",                                  //user password
              "Email",                                     //email address for the user
              "Type",                                      //type of user ability
              "Group",                                     //Group name that this user belongs to
              "Info"                                       //Notes or any other user info
       };
       
       //public constructor
       public OTPImportNamesHandler(OTPServer serv, File importFile, int nFormatType)
       {
              // The format type is handed to the base class, which sets m_nFormatType used below
              // to pick the delimiter.
              super(serv, importFile, nFormatType);
              
              // This name identifies the kind of file being imported to the shared
              // delimited-import logic.
              m_fileTypeName =        "names";
       }
       
       //Method to process a token string vector, uses the m_HeaderIndexArray to pull data
       protected long ProcessTokenString(Vector tokenString, int nLineCount)
       {
              //Set our error count to zero
              long nErrCount = 0;
              
              // Any failure while parsing one line is logged and the busy page is switched to the
              // not-complete page, but the line still returns its error count instead of throwing.
              try
              {
                     // A fresh user is built per line, so fields missing from a line keep the
                     // user's default values rather than the previous line's.
                     OTPUser newUser = new OTPUser();
                     // nIndex counts every token, including bare delimiters, so column positions
                     // stay aligned with the header array even when fields are empty.
                     int nIndex = 0;
                     String token;
                     Enumeration te;
                     String delimiter;
                     
                     //Set our delimiter
                     delimiter = (m_nFormatType == 0) ? "," : "\t";
                     
                     // For example, the tokens "bob", ",", "," leave the second and third columns
                     // empty, and the next real token still lands on column index 3.
                     for(te = tokenString.elements(); te.hasMoreElements();)
                     {
                            token = (String) te.nextElement();
                            
                            //strip any quotes
                            token = StripQuotes(token);
                            
                            //check for any whitespace on the edges
                            token = token.trim();
                            
                            //tokens that are only the delimiter mark empty fields and are skipped
                            if (!token.equals(delimiter))
                            {
                                   //parse one header field line
                                   if(nIndex < m_HeaderIndexArray.length)
                                   {
                                          // A -1 entry marks a header column that FindHeader did
                                          // not recognise; its data is dropped but the line
                                          // continues.
                                          if (m_HeaderIndexArray[nIndex] != -1)
                                                 //Import the name data
                                                 newUser.ImportNameData(token, m_HeaderIndexArray[nIndex]);
                                          else
                                                 //Log that the header was invalid
                                                 OTPUtils.Log("Invalid header for column " + Integer.toString(nIndex) + ", column not imported.", 2);
                                   }
                                   else
                                   {
                                          //Log that there are too many data fields
                                          OTPUtils.Log("Mismatch in number of data and header fields, too many data fields on line " + Integer.toString(nLineCount) + ", skipped.", 1);
                                          
                                          //Add to the error count
                                          nErrCount ++;
                                   }
                            }
                            
                            //increment our index
                            nIndex++;
                     }

                     //if we have a user name then we store the user
                     if (newUser.GetUserName().trim().length() > 0)
                     {
                            // A user is stored only when the name is non-blank; the imported-some
                            // flag is set only when SetNameData returns 1.
                            if (m_Server.GetDBAccess().SetNameData(newUser.GetUserName(), m_Server.GetServerName(), newUser.GetUserType(), newUser.GetGroupName(), newUser.GetMailAddress(), newUser.GetNotes(), newUser.BCCMe(), newUser.GetPassword(), newUser.DisplayNotes()) == 1)
                                   //Set our imported some flag
                                   m_bImportedSome = true;
                     }
                     //return the error count
                     return nErrCount;
              }
              catch (ArrayIndexOutOfBoundsException aobe)
              {
                     //log the exception
                     OTPUtils.Log("Invalid file format, number of data fields does not match number of header fields.  Name import failed.", 2);
                     nErrCount++;
                     
                     //update the busy reply(import not finished)
                     OTPUtils.UpdateBusyReply ("WWW/Dalbetec/importnotcomplete.html");
              }
              catch (Exception rsp)
              {
                     //Log the error
                     OTPUtils.Log("Exception while importing" + " -rsp: " + rsp, 2);
                     nErrCount++;
                     
                     //update the busy reply(import not finished)
                     OTPUtils.UpdateBusyReply ("WWW/Dalbetec/importnotcomplete.html");
              }
              // Reached only after a caught exception; errors counted before the failure are still
              // returned.
              return nErrCount;
       }
       
       //Find the header in the field list
       protected int FindHeader(String headerName)
       {
              // Matching is exact and case-sensitive, so "name" does not match "Name".
              for (int i = 0; i < cNumNameHeaders; i++)
              {
                     if (cNameHeaders[i].equals(headerName))
                            return i;
              }
              
              // The -1 result becomes the marker that makes ProcessTokenString skip that column.
              return -1;
       }
       
       //Method for updating the server count on completion
       protected void UpdateServerCount()
       {
              //Notify the server that the names changed
              m_Server.NamesChanged();
       }
}

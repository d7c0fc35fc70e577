/*
 * Static helpers for the server: a scrambled letter code that carries a registration time and year
 * count, HTML pages built from template files with |[name]| placeholders, string escaping for
 * URLs, HTML and SQL, a reversible byte scramble, time conversions, byte swapping and logging.
 * Page builders load a template with StringFromFile, fill it with ReplaceToken using values read
 * through OTPServer.GetServer(), and hand the text to a generator. Apart from two constants the
 * class keeps no state of its own, so its methods can be called in any order.
 */
package com.dalbetec.otserver.utils;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.tools.resources.ServerInterface;

public class OTPUtils
	{
		/**
		 * Counted in seconds, not milliseconds: 60*60*24 = 86400, and a week is 604800. This
		 * matches the second-based client times used further down.
		 */
		static public final long kOneDay = 60 * 60 * 24;
		static public final long kOneWeek = kOneDay * 7;
		
		/**
		 * Turns milliseconds into whole seconds, writes them as decimal digits followed by the
		 * digits of numYears, maps each digit 0-9 to a letter A-J, then reorders the first 11
		 * letters. The reorder reads indexes 0 to 10, so the digit string needs at least 11
		 * characters. A 10-digit second count plus a one-digit year count fills exactly those 11.
		 * Example: 1234567890000 ms with 2 years gives "12345678902", then "BCDEFGHIJAC", then
		 * "DGCHBACJEIF". The year letter lands at index 2.
		 */
		static public String EncodeRegistrationDate( long dateTime, int numYears )
			{
				String basicDate = Long.toString( dateTime / 1000 );
				basicDate += Integer.toString( numYears );
				StringBuffer newDate = new StringBuffer();
				for( int i = 0; i < basicDate.length(); i++ )
					{
						// Any character that is not a digit, such as a minus sign, matches no case
						// and is dropped. That shifts the positions the reorder below reads.
						switch( basicDate.charAt( i ) )
							{
								case '0':
									newDate.append( 'A' );
									break;
								case '1':
									newDate.append( 'B' );
									break;
								case '2':
									newDate.append( 'C' );
									break;
								case '3':
									newDate.append( 'D' );
									break;
								case '4':
									newDate.append( 'E' );
									break;
								case '5':
									newDate.append( 'F' );
									break;
								case '6':
									newDate.append( 'G' );
									break;
								case '7':
									newDate.append( 'H' );
									break;
								case '8':
									newDate.append( 'I' );
									break;
								case '9':
									newDate.append( 'J' );
									break;
							}
					}
				// The permutation must stay the exact inverse of the one in
				// DecodeRegistrationDate. DecodeRegistrationAmount also relies on the year letter
				// sitting at index 2.
				char[] swapArray = new char[11];
				String tempNum = newDate.toString();
				swapArray[0] = tempNum.charAt( 2 );
				swapArray[1] = tempNum.charAt( 5 );
				swapArray[2] = tempNum.charAt( 10 );
				swapArray[3] = tempNum.charAt( 6 );
				swapArray[4] = tempNum.charAt( 0 );
				swapArray[5] = tempNum.charAt( 9 );
				swapArray[6] = tempNum.charAt( 1 );
				swapArray[7] = tempNum.charAt( 8 );
				swapArray[8] = tempNum.charAt( 3 );
				swapArray[9] = tempNum.charAt( 7 );
				swapArray[10] = tempNum.charAt( 4 );
				String swappedString = new String( swapArray );
				return swappedString;
			}

		/**
		 * Reverses EncodeRegistrationDate. It gathers the ten time letters back into digit order,
		 * skips index 2 because that holds the year letter, maps A-J to 0-9 and scales seconds
		 * back to milliseconds. Example: "DGCHBACJEIF" gives "BCDEFGHIJA", then "1234567890", then
		 * 1234567890000. The code must be at least 11 characters long, or charAt throws.
		 */
		static public long DecodeRegistrationDate( String sRegCode )
			{
				char[] swapArray = new char[10];
				swapArray[0] = sRegCode.charAt( 4 );
				swapArray[1] = sRegCode.charAt( 6 );
				swapArray[2] = sRegCode.charAt( 0 );
				swapArray[3] = sRegCode.charAt( 8 );
				swapArray[4] = sRegCode.charAt( 10 );
				swapArray[5] = sRegCode.charAt( 1 );
				swapArray[6] = sRegCode.charAt( 3 );
				swapArray[7] = sRegCode.charAt( 9 );
				swapArray[8] = sRegCode.charAt( 7 );
				swapArray[9] = sRegCode.charAt( 5 );
				String unswappedString = new String( swapArray );
				StringBuffer sRegDate = new StringBuffer();
				// Letters outside A-J add nothing. A code made only of such letters leaves an
				// empty string, which parseLong rejects.
				for( int i = 0; i < unswappedString.length(); i++ )
					{
						switch( unswappedString.charAt( i ) )
							{
								case 'A':
									sRegDate.append( '0' );
									break;
								case 'B':
									sRegDate.append( '1' );
									break;
								case 'C':
									sRegDate.append( '2' );
									break;
								case 'D':
									sRegDate.append( '3' );
									break;
								case 'E':
									sRegDate.append( '4' );
									break;
								case 'F':
									sRegDate.append( '5' );
									break;
								case 'G':
									sRegDate.append( '6' );
									break;
								case 'H':
									sRegDate.append( '7' );
									break;
								case 'I':
									sRegDate.append( '8' );
									break;
								case 'J':
									sRegDate.append( '9' );
									break;
							}
					}

				long nDate = 0;
				try
					{
						nDate = Long.parseLong( sRegDate.toString() ) * 1000;
					}
				catch( NumberFormatException ne )
					{
						// An unparsable digit string is reported as time 0 rather than as an
						// exception.
						nDate = 0;
					}

				return( nDate );
			}

		/**
		 * Reads the year letter that EncodeRegistrationDate placed at index 2. B to F give 1 to 5
		 * years. Any other letter, including 'A' for zero, keeps the default of 1.
		 */
		static public int DecodeRegistrationAmount( String sRegCode )
			{
				int nYears = 1;
				String sRegAmt = "1";
				switch( sRegCode.charAt( 2 ) )
					{
						case 'B':
							sRegAmt = "1";
							break;
						case 'C':
							sRegAmt = "2";
							break;
						case 'D':
							sRegAmt = "3";
							break;
						case 'E':
							sRegAmt = "4";
							break;
						case 'F':
							sRegAmt = "5";
							break;
					}

				try
					{
						nYears = Integer.parseInt( sRegAmt );
					}
				catch( NumberFormatException ne )
					{
						nYears = 1;
					}
				return( nYears );

			}

		static public HtmlGenerator GetRegistrationPage( ServerInterface server,
																				 boolean bForceRegister )
			{
				// Convenience form: not the first registration, so the caution layer stays hidden.
				// The update message is a single space, and the empty license message lets the
				// annual branch print its own days-left text.
				return( GetRegistrationPage( server, bForceRegister, false, " ", "" ) );
			}

		/**
		 * Fills the registration template. Token substitution goes in this order: the caution
		 * layer, the server identity, then a status message and annual license row chosen by the
		 * first server state that holds. Those states are checked as an expired demo, registered
		 * (demo or full, with or without an annual fee), an expired annual license, and otherwise
		 * an invalid serial number. Every branch replaces both |[demomessage]| and
		 * |[annuallicense]|, so no raw token is left in the page. Any exception, such as a missing
		 * template file, produces a short error page instead.
		 */
		static public HtmlGenerator GetRegistrationPage( ServerInterface server,
																				 boolean bForceRegister,
																				 boolean bFirstRegister, String msg,
																				 String licensemsg )
			{
				try
					{
						OTPHtmlGenerator g = new OTPHtmlGenerator( "Server Admin" );
						g.emitBODYTag( false );
						File inf = new File( server.getRootDirectory(),
																 "WWW/Dalbetec/otserial.html" );
						String template = OTPUtils.StringFromFile( inf );
						// The caution layer's CSS visibility is switched on only for a first-time
						// registration.
						if( bFirstRegister )
							{
								template = ReplaceToken( template, "|[cautionlayer]|", "visible" );
							}
						else
							{
								template = ReplaceToken( template, "|[cautionlayer]|", "hidden" );
							}


						template = ReplaceToken( template, "|[appname]|",
																			OTPServer.GetServer().fAppName );
						template = ReplaceToken( template, "|[servername]|",
																			OTPServer.GetServer().GetServerName() );
						template = ReplaceToken( template, "|[serialnumber]|",
																			OTPServer.GetServer().GetSerialNumber() );

						// An expired demo is checked before ServerRegistered, so it wins even when
						// the other checks would also hold.
						if( OTPServer.GetServer().WasDemo() )
							{
								String demomsg = "";
								if( OTPServer.GetServer().OEMVersion() )
									{
										demomsg = "<B>Demo expired</B>.";
									}
								else
									{
										demomsg =
											"<B>Demo expired</B>. Contact Northwind Ltd. to obtain a license.<br/>Call toll-free: 800-555-0199, click the Buy Now button below or visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
									}
								template = ReplaceToken( template, "|[demomessage]|", demomsg );
								template = ReplaceToken( template, "|[annuallicense]|", "" );
							}
						else if( OTPServer.GetServer().ServerRegistered() )
							{
								if( OTPServer.GetServer().IsDemo() )
									{
										String demomsg = "";
										if( OTPServer.GetServer().OEMVersion() )
											{
												demomsg = "Server is running in demo mode.";
											}
										else
											{
												demomsg =
													"Server is running in demo mode. Contact Northwind Ltd. to obtain a license.<br/>Call toll-free: 800-555-0199, click the Buy Now button below or visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
											}
										template = ReplaceToken( template, "|[demomessage]|", demomsg );
										template = ReplaceToken( template, "|[annuallicense]|", "" );
									}
								else
									{
										String regmsg = "";
										if( OTPServer.GetServer().OEMVersion() )
											{
												regmsg = "Server is registered.";
											}
										else
											{
												regmsg =
													"Server is registered. To "
													+ ( OTPServer.GetServer().AnnualFee() ? "renew your annual license " +
																"or " : "" )
													+
													"purchase add-ons for Office Tracker,<br/>call toll-free: 800-555-0199, click the Buy Now button below or visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
											}
										template = ReplaceToken( template, "|[demomessage]|", regmsg );
										// Only annual-fee installations show the editable license
										// code row. Others get an empty replacement so the
										// placeholder disappears.
										if( OTPServer.GetServer().AnnualFee() )
											{
												int numDays = OTPServer.GetServer().AnnualDaysLeft();
												template =
													ReplaceToken( template, "|[annuallicense]|",
																				"<tr><td width=\"20%\" align=\"right\" nowrap bgcolor=\"#FFFFFF\" class=\"borderrighttop\"><strong>License Code:</strong></"
																				+
																				"td><td width=\"80%\" class=\"bordertop\" nowrap><input name=\"license_code\" type=\"text\" class=\"adminfonts\" value=\""
																				+
																				OTPServer.GetServer().GetAnnualCode() +
																				"\" size=\"30\">&nbsp;<b>" +
																				( licensemsg.length() > 0 ? licensemsg :
																					"This license expires in " + numDays
																					+ ( numDays == 1 ? " day." : " days." ) ) +
																				"</b></td></tr>" );
											}
										else
											{
												template = ReplaceToken( template, "|[annuallicense]|", "" );
											}
									}
							}
						else if( OTPServer.GetServer().AnnualExpired() )
							{
								String expiremsg = "";
								if( OTPServer.GetServer().OEMVersion() )
									{
										expiremsg =
											"You must renew your license.  Note the Annual License Code above and contact technical support.";
									}
								else
									{
										expiremsg =
											"To renew your license, copy your Annual License Code above and contact Northwind Ltd. toll-free at 800-555-0199 or click the Buy Now button below to visit us online at <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
									}
								template = ReplaceToken( template, "|[demomessage]|", expiremsg );
								// The expired case still shows the current annual code in an input
								// field, so the user can copy it when renewing.
								template = ReplaceToken( template, "|[annuallicense]|",
																					"<tr><td width=\"20%\" align=\"right\" nowrap bgcolor=\"#FFFFFF\" class=\"borderrighttop\"><strong>Annual License Code:</"
																					+
																					"strong></td><td width=\"80%\" class=\"bordertop\" nowrap><input name=\"license_code\" type=\"text\" class=\"adminfonts\" value=\""
																					+
																					OTPServer.GetServer().GetAnnualCode() +
																					"\" size=\"30\">&nbsp;<b>" +
																					( licensemsg.length() > 0 ? licensemsg :
																						"This license has expired." ) +
																					"</b></td></tr>" );
							}
						else
							{
								String expiremsg = "";
								if( OTPServer.GetServer().OEMVersion() )
									{
										expiremsg =
											"This serial number is not valid.  Please enter a vaild serial number.";
									}
								else
									{
										expiremsg =
											"This serial number is no longer valid. Contact Northwind Ltd. toll-free at 800-555-0199 or click the Buy Now button below to visit us online at <a href=\"http://www.vendor.example\">www.vendor.example.</a> for a valid serial number.";
									}
								template = ReplaceToken( template, "|[demomessage]|", expiremsg );
								template = ReplaceToken( template, "|[annuallicense]|", "" );
							}

						// The form's force-registration flag becomes the literal text "yes" or
						// "no" in the page.
						template = ReplaceToken( template, "|[updatemsg]|", msg );
						if( bForceRegister )
							{
								template = ReplaceToken( template, "|[forcereg]|", "yes" );
							}
						else
							{
								template = ReplaceToken( template, "|[forcereg]|", "no" );
							}
						g.append( template );
						return( g );
					}
				catch( Exception e )
					{
						HtmlGenerator g =
							new HtmlGenerator( OTPServer.GetServer().fAppName + " Error" );
						g.append( "Error in OTPUtils.GetRegistrationPage. " );
						g.append( e.toString() );
						return( g );
					}
			}

		/**
		 * Builds the add-ons page shown when a feature is not licensed. The template file depends
		 * on the OEM setting. Only the OEM template gets its |[appname]| token filled, and both
		 * get the name and message.
		 */
		static public HtmlGenerator GetUnathorizedPage( ServerInterface server, String name,
																						String msg )
			{

				try
					{
						OTPHtmlGenerator g = new OTPHtmlGenerator( "Add-ons" );
						g.emitBODYTag( false );
						File inf;
						if( OTPServer.GetServer().OEMVersion() )
							{
								inf = new File( server.getRootDirectory(),
																"WWW/Dalbetec/otoemaddons.html" );
							}
						else
							{
								inf = new File( server.getRootDirectory(),
																"WWW/Dalbetec/otaddons.html" );
							}
						String template = StringFromFile( inf );
						if( OTPServer.GetServer().OEMVersion() )
							{
								template = ReplaceToken( template, "|[appname]|",
																					OTPServer.GetServer().fAppName );
							}
						template = ReplaceToken( template, "|[name]|", name );
						template = ReplaceToken( template, "|[updatemsg]|", msg );
						g.append( template );
						return( g );
					}
				catch( Exception e )
					{
						HtmlGenerator g =
							new HtmlGenerator( OTPServer.GetServer().fAppName + " Error" );
						g.append( "Error in OTPUtils.GetUnauthorizedPage. " );
						g.append( e.toString() );
						return( g );
					}
			}

		/**
		 * Returns the busy page as stored on disk, with no token replacement. bClientLogin selects
		 * the web-client copy over the admin copy. Only IOException is caught here.
		 */
		static public HtmlGenerator GenerateBusyReply( ServerInterface server,
																					 boolean bClientLogin )
			{

				try
					{
						OTPHtmlGenerator g = new OTPHtmlGenerator( "Server Busy" );
						g.emitBODYTag( false );
						File inf;
						if( bClientLogin )
							{
								inf = new File( server.getRootDirectory(), "WWW/otweb/busy.html" );
							}
						else
							{
								inf = new File( server.getRootDirectory(), "WWW/Dalbetec/busy.html" );
							}
						String template = StringFromFile( inf );
						g.append( template );
						return( g );
					}
				catch( IOException e )
					{
						HtmlGenerator g =
							new HtmlGenerator( OTPServer.GetServer().fAppName + " Error" );
						g.append( "Error in OTPUtils.GenerateBusyReply. " );
						g.append( e.toString() );
						return( g );
					}
			}

		//used to update the busy.html file with error info
		static public void UpdateBusyReply( String fileName, String token, String data )
			{
				byte[] content = null;
				try
					{
						File inf =
							new File( OTPServer.GetServer().GetJigsawServer().getRootDirectory(),
												fileName );
						String template = StringFromFile( inf );

						template = ReplaceToken( template, "|[appname]|",
																			OTPServer.GetServer().fAppName );
						template = ReplaceToken( template, "|[supportphone]|",
																			OTPServer.GetServer().fSupportPh );
						template = ReplaceToken( template, token, data );
						File tmplout = new File(
							OTPServer.GetServer().GetJigsawServer().getRootDirectory(),
							"WWW/Dalbetec/busy.html" );
						FileOutputStream tmplouts = new FileOutputStream( tmplout );
						content = new byte[template.length()];
						// getBytes uses the platform default charset, the same one StringFromFile
						// uses when reading. Templates therefore keep their encoding through the
						// round trip.
						content = template.getBytes();
						tmplouts.write( content );
						tmplouts.close();
					}
				catch( IOException e )
					{
						// Failures are only logged, with type 2, and the caller is not told.
						Log( "Error updating busy file.", 2 );
					}

			}

		/**
		 * Regenerates the busy page with its error count token blanked out.
		 */
		static public void UpdateBusyReply( String fileName )
			{
				UpdateBusyReply( fileName, "|[errcount]|", "" );
			}
		/**
		 * Returns the session-expired template text unchanged. On failure it returns an error
		 * string rather than throwing.
		 */
		static public String GetWebClientSessionExpiredPage( ServerInterface server )
			{
				try
					{
						File inf = new File( server.getRootDirectory(),
																 "WWW/otweb/sessionexpired.html" );
						String template = OTPUtils.StringFromFile( inf );
						return( template );
					}
				catch( Exception e )
					{
						return( "Error in OTPUtils.GetRegistrationPage: " + e.toString() );
					}
			}
		/**
		 * Replaces every non-overlapping occurrence of token, scanning left to right. Searching
		 * resumes after each match in the original string, so inserted data is never rescanned.
		 * Example: ("a|x|b|x|", "|x|", "1") gives "a1b1". A null data removes the token. The token
		 * must be non-empty, because fromindx advances by token.length() and would otherwise stay
		 * put.
		 */
		static public String ReplaceToken( String replacein, String token, String data )
			{
				if( data == null )
					{
						data = "";
					}

				StringBuffer result = new StringBuffer( replacein.length() );
				int fromindx = 0;
				int foundat = replacein.indexOf( token, fromindx );
				while( foundat >= 0 )
					{
						result.append( replacein.substring( fromindx, foundat ) );
						result.append( data );
						fromindx = foundat + token.length();
						foundat = replacein.indexOf( token, fromindx );
					}
				result.append( replacein.substring( fromindx, replacein.length() ) );
				return( result.toString() );
			}

		/**
		 * Same as ReplaceToken but stops after the first match. Later occurrences are copied
		 * through unchanged.
		 */
		static public String ReplaceSingleToken( String replacein, String token,
																						 String data )
			{
				if( data == null )
					{
						data = "";
					}
				StringBuffer result = new StringBuffer( replacein.length() );
				int fromindx = 0;
				int foundat = replacein.indexOf( token, fromindx );
				if( foundat >= 0 )
					{
						result.append( replacein.substring( fromindx, foundat ) );
						result.append( data );
						fromindx = foundat + token.length();
					}
				result.append( replacein.substring( fromindx, replacein.length() ) );
				return( result.toString() );
			}

		/**
		 * Sizes a buffer from File.length() and fills it with a single read. The bytes are decoded
		 * with the platform default charset. Files over Integer.MAX_VALUE bytes cannot be held
		 * this way because of the int cast.
		 */
		static public String StringFromFile( File inf ) throws IOException
			{
				byte[] content = null;
				FileInputStream infs = new FileInputStream( inf );
				int fileLen = ( int )inf.length();
				content = new byte[fileLen];
				infs.read( content );
				String result = new String( content );
				infs.close();
				return( result );
			}

		/**
		 * Loads the whole source into memory, then truncates and rewrites the target, since append
		 * is false. Any I/O failure, including a missing source, returns false instead of
		 * throwing.
		 */
		static public boolean CopyFile( File inFile, File outFile )
			{
				boolean bRet = true;
				try
					{
						byte[] content = null;
						FileInputStream infs = new FileInputStream( inFile );
						int fileLen = ( int )inFile.length();
						content = new byte[fileLen];
						infs.read( content );
						infs.close();
						FileOutputStream outs = new FileOutputStream( outFile, false );
						outs.write( content );
						outs.close();
					}
				catch( FileNotFoundException fe )
					{
						bRet = false;
					}
				catch( IOException ie )
					{
						bRet = false;
					}
				return( bRet );
			}

		/**
		 * Proves a directory is writable by actually creating and deleting a temp file named
		 * otp*.tmp in it. A non-directory, a refused creation or an unwritable file each log a
		 * type 2 message and return false.
		 */
		static public boolean TestWriteDir( File dir )
			{
				boolean bOK = true;
				if( dir.isDirectory() )
					{
						try
							{
								File inf = File.createTempFile( "otp", ".tmp", dir );
								try
									{
										if( !inf.canWrite() )
											{
												OTPUtils.Log( "Unable to write to file in directory " +
																			dir.getAbsolutePath(), 2 );
												bOK = false;
											}
									}
								catch( SecurityException se )
									{
										OTPUtils.Log( "No access to write to file in directory " +
																	dir.getAbsolutePath(), 2 );
										bOK = false;
									}
								// The probe file is removed even when canWrite failed, so each
								// successful creation is deleted again.
								inf.delete();
							}
						catch( SecurityException se )
							{
								OTPUtils.Log( "No access to create file in directory " +
															dir.getAbsolutePath(), 2 );
								bOK = false;
							}
						catch( IOException ioe )
							{
								OTPUtils.Log( "Unable to create file in directory " +
															dir.getAbsolutePath(), 2 );
								bOK = false;
							}
						catch( Exception e )
							{
								OTPUtils.Log(
									"Error while attempting to create file in directory " +
									dir.getAbsolutePath(), 2 );
								bOK = false;
							}
					}
				else
					{
						OTPUtils.Log( "Invalid directory " + dir.getAbsolutePath(), 2 );
						bOK = false;
					}
				return( bOK );
			}

		/**
		 * Fills every occurrence of key with the checkbox attribute. The unchecked case inserts a
		 * space so the placeholder still disappears.
		 */
		static public String SetHTMLCB( String template, String key, boolean ischecked )
			{
				if( ischecked )
					{
						template = ReplaceToken( template, key, "CHECKED" );
					}
				else
					{
						template = ReplaceToken( template, key, " " );
					}
				return( template );
			}

		static public String SetHTMLCBInactive( String template, String key )
			{
				template = ReplaceToken( template, key, "DISABLED" );
				return( template );
			}

		/**
		 * Marks the first option whose text begins with selectedItem, by rewriting "<OPTION>x" as
		 * "<OPTION SELECTED>x". Matching is by prefix and only the first hit changes. With
		 * GetHourMenu, "1" selects the "1" line because it comes before "10".
		 */
		static public String GetHTMLMenu( String template, String selectedItem )
			{
				String token = new String( "<OPTION>" + selectedItem );
				String replacewith = new String( "<OPTION SELECTED>" + selectedItem );
				return( ReplaceSingleToken( template, token, replacewith ) );
			}

		/**
		 * Produces the options 1 to 12, each starting with a bare <OPTION> tag. GetHTMLMenu relies
		 * on that form to mark the selection.
		 */
		static public String GetHourMenu()
			{
				StringBuffer menuBuffer = new StringBuffer();
				for( int i = 1; i <= 12; i++ )
					{
						menuBuffer.append( "<OPTION>" );
						menuBuffer.append( Integer.toString( i ) );
						menuBuffer.append( "\n" );
					}
				return( menuBuffer.toString() );
			}

		/**
		 * Produces minutes in steps of five, 0 to 55. The first two entries get a leading zero,
		 * giving "00" and "05", so every label has two digits.
		 */
		static public String GetMinuteMenu()
			{
				StringBuffer menuBuffer = new StringBuffer();
				for( int i = 0; i < 12; i++ )
					{
						menuBuffer.append( "<OPTION>" );
						if( i < 2 )
							{
								menuBuffer.append( "0" );
							}
						menuBuffer.append( Integer.toString( i * 5 ) );
						menuBuffer.append( "\n" );
					}
				return( menuBuffer.toString() );
			}

		static public String GetTODMenu()
			{
				String menu = "<OPTION>AM\n<OPTION>PM\n";
				return( menu );
			}

		/**
		 * URL-encodes with UTF-8. If the encoder throws, the input is returned as it was.
		 */
		static public String EncodeCharacters( String source )
			{
				String result = source;
				try
					{
						result = URLEncoder.encode( source, "UTF-8" );
					}
				catch( Exception e )
					{
					}
				return( result );
			}

		/**
		 * Reverses EncodeCharacters, with '+' becoming a space. Malformed percent sequences make
		 * URLDecoder throw, and the input is then returned unchanged.
		 */
		static public String DecodeCharacters( String source )
			{
				String result = source;
				try
					{
						result = URLDecoder.decode( source, "UTF-8" );
					}
				catch( Exception e )
					{
					}
				return( result );
			}

		/**
		 * '&' is escaped first so the ampersands added by later entities are not escaped twice.
		 * Example: "a<b" gives "a&lt;b", not "a&amp;lt;b". Only a CR-LF pair becomes <BR/>, and a
		 * lone '\n' is left as it is.
		 */
		static public String EncodeForHTML( String source )
			{
				String result = source;
				result = ReplaceToken( result, "&", "&amp;" );
				result = ReplaceToken( result, "\"", "&quot;" );
				result = ReplaceToken( result, "<", "&lt;" );
				result = ReplaceToken( result, ">", "&gt;" );
				result = ReplaceToken( result, "\r\n", "<BR/>" );
				return( result );
			}

		/**
		 * Percent-codes tab, CR and LF so multi-line text fits on one line. DecodeLineEndings
		 * applies the same three mappings back.
		 */
		static public String EncodeLineEndings( String source )
			{
				String result = ReplaceToken( source, "\t", "%09" );
				result = ReplaceToken( result, "\r", "%0D" );
				result = ReplaceToken( result, "\n", "%0A" );
				return( result );
			}

		static public String DecodeLineEndings( String source )
			{
				String result = ReplaceToken( source, "%09", "\t" );
				result = ReplaceToken( result, "%0D", "\r" );
				result = ReplaceToken( result, "%0A", "\n" );
				return( result );
			}

		/**
		 * '%' is coded first, so the percent signs added for the other characters are not coded
		 * again.
		 */
		static public String EncodeCharactersForSQL( String source )
			{
				String result = ReplaceToken( source, "%", "%25" );
				result = ReplaceToken( result, "'", "%27" );
				result = ReplaceToken( result, "\\", "%5C" );
				result = ReplaceToken( result, "&", "%26" );
				result = ReplaceToken( result, "\r", "%0D" );
				result = ReplaceToken( result, "\n", "%0A" );
				return( result );
			}

		/**
		 * Runs in reverse order from the encoder, with %25 last. A literal "%27" in the original
		 * was stored as "%2527", which does not contain "%27", so it survives until the final step
		 * restores "%27".
		 */
		static public String DecodeCharactersForSQL( String source )
			{
				String result = ReplaceToken( source, "%26", "&" );
				result = ReplaceToken( result, "%5C", "\\" );
				result = ReplaceToken( result, "%0D", "\r" );
				result = ReplaceToken( result, "%0A", "\n" );
				result = ReplaceToken( result, "%27", "'" );
				result = ReplaceToken( result, "%25", "%" );
				return( result );
			}

		/**
		 * Each byte is XORed with the byte after it, the last byte staying as it is, and written
		 * as two hex digits. Even-index bytes go on the end and odd-index bytes go on the front. A
		 * two-hex-digit count of characters is prefixed. Example: "AB" is 0x41 0x42, giving "03"
		 * then "4203", then "024203". Empty input gives "".
		 */
		static public String Encrypt( String inString )
			{
				String retString = "";
				if( inString.length() > 0 )
					{
						StringBuffer encString = new StringBuffer();
						// Decrypt reads exactly two digits here and uses them as the byte count.
						// Round trips therefore expect at most 255 characters, each one byte in
						// the default charset.
						String lengthString = String.format( "%02x", inString.length() );
						byte[] strBytes = inString.getBytes();
						for( int i = 0; i < strBytes.length; i++ )
							{
								int oneByte = strBytes[i] & 0xFF;
								if( i < ( strBytes.length - 1 ) )
									{
										int nextByte = strBytes[i + 1] & 0xFF;
										oneByte ^= nextByte;
									}
								String byteString = String.format( "%02x", oneByte );
								if( ( i % 2 ) == 0 )
									{
										encString.append( byteString );
									}
								else
									{
										encString.insert( 0, byteString );
									}
							}

						encString.insert( 0, lengthString );
						retString = encString.toString();
					}
				return( retString );
			}


		/**
		 * Reverses Encrypt. After the two-digit count, odd indexes are taken from the front going
		 * forward and even indexes from the back going backward, mirroring the insert and append
		 * pattern. Example: "024203" puts 0x42 at index 1 and 0x03 at index 0.
		 */
		static public String Decrypt( String inString )
			{
				String retString = "";
				if( inString.length() > 0 )
					{
						String lengthStr = inString.substring( 0, 2 );
						int length = Integer.parseInt( lengthStr, 16 );
						byte[] decString = new byte[length];
						String encByte;
						int i = length - 1;
						int begPos = 2;
						int endPos = inString.length();
						for( ; i >= 0; i-- )
							{
								if( ( i % 2 ) == 0 )
									{
										encByte = inString.substring( endPos - 2, endPos );
										endPos -= 2;
									}
								else
									{
										encByte = inString.substring( begPos, begPos + 2 );
										begPos += 2;
									}
								// hex pairs go up to ff, which is out of range for a signed byte
								byte oneByte = ( byte )Integer.parseInt( encByte, 16 );
								decString[i] = oneByte;
							}
						// The XOR is undone from the second-last byte backward. Each step needs
						// the original following byte, and going backward guarantees it has
						// already been restored: 0x03 ^ 0x42 gives 0x41.
						for( i = decString.length - 2; i >= 0; i-- )
							{
								int firstByte = ( decString[i] & 0xFF );
								int secondByte = ( decString[i + 1] & 0xFF );
								firstByte ^= secondByte;
								decString[i] = ( byte )firstByte;
							}
						retString = new String( decString );
					}

				return( retString );
			}

		/**
		 * The mask is 2*MAX_VALUE+1, which is 0xFFFFFFFF. It reads the int's 32 bits as an
		 * unsigned value, so -1 becomes 4294967295.
		 */
		static public long Int2ULong( int time )
			{
				long mtime = time;
				long timemask = Integer.MAX_VALUE;
				timemask += Integer.MAX_VALUE;
				timemask += 1;
				mtime &= timemask;
				return( mtime );
			}

		/**
		 * The mask is 2*MAX_VALUE+1, which is 0xFFFF. It reads the short's bits as unsigned, so -1
		 * becomes 65535.
		 */
		static public int Short2UInt( short aShort )
			{
				int mtime = aShort;
				int timemask = Short.MAX_VALUE;
				timemask += Short.MAX_VALUE;
				timemask++;
				mtime &= timemask;
				return( mtime );
			}

		/**
		 * Client times are seconds. The value is widened to long before multiplying by 1000, so
		 * the millisecond result cannot overflow int.
		 */
		static public Date DateFromClientTime( int time )
			{
				long mtime = time;
				mtime *= 1000;
				return( new Date( mtime ) );
			}


		static public Date DateFromClientTime( long time )
			{
				long mtime = time;
				mtime *= 1000;
				return( new Date( mtime ) );
			}

		/**
		 * Returns a new Date shifted by one hour when zone reports daylight time at that instant.
		 * bRevert adds the hour and the default subtracts it. Outside daylight time the copy is
		 * returned unshifted, and oldDate itself is never modified.
		 */
		static public Date AdjustClientDateForDST( Date oldDate, TimeZone zone,
																							 boolean bRevert )
			{
				//check for Daylight Savings Time
				Date theDate = new Date( oldDate.getTime() );
				if( zone.inDaylightTime( theDate ) )
					{
						long newDate = theDate.getTime();
						if( bRevert )
							{
								newDate += 1000 * 60 * 60;
							}
						else
							{
								newDate -= 1000 * 60 * 60;
							}
						theDate.setTime( newDate );
					}
				return( theDate );
			}

		/**
		 * Truncates milliseconds to whole seconds, then narrows to int. Values beyond the int
		 * range keep only their low 32 bits.
		 */
		static public int IntClientTimeFromDate( Date adate )
			{
				long secs = adate.getTime();
				secs = secs / 1000;
				return( ( int )secs );
			}

		static public long LongClientTimeFromDate( Date adate )
			{
				long secs = adate.getTime();
				secs = secs / 1000;
				return( secs );
			}

		/**
		 * Works in seconds. getOffset wants milliseconds and fills raw and daylight offsets, also
		 * in milliseconds, which are summed and scaled back. Example: a zone at -5 hours with no
		 * daylight saving gives -18000000 ms, so 18000 seconds are subtracted.
		 */
		static public long GMTToLocal( long gmtTime, TimeZone zone )
			{
				//date.getTime() returns UTC value, which is the same as GMT
				int[] offsets = new int[2];
				//our dates are always GMT, so isLocal = false
				zone.getOffset( gmtTime * 1000, false, offsets );
				long localTime = ( gmtTime + ( offsets[0] + offsets[1] ) / 1000 );
				return( localTime );
			}

		static public long LocalToGMT( long localTime, TimeZone zone )
			{
				//date.getTime() returns UTC value, which is the same as GMT
				int[] offsets = new int[2];
				//our dates are always local, so isLocal = true
				zone.getOffset( localTime * 1000, true, offsets );
				// The offset is looked up for the local time itself, passed with isLocal true, and
				// subtracted, undoing GMTToLocal.
				long gmtTime = ( localTime - ( offsets[0] + offsets[1] ) / 1000 );
				return( gmtTime );
			}

		/**
		 * Returns the zone's ID when looking it up again yields the same ID. Otherwise it returns
		 * the short display name, picking the daylight or standard form from the current moment.
		 */
		static public String GetTimezoneID( TimeZone zone )
			{
				String tzID = zone.getID();
				//the following is done because getTimeZone will return GMT if we pass
				//in a bogus zone id, but this will return the display name of the
				//time zone which might not be GMT.  As such, a client that wants to
				//use this as some kind of validation will find their zone was taken
				//as GMT, when it really wasn't.
				TimeZone testZone = TimeZone.getTimeZone( tzID );
				if( !( tzID.equals( testZone.getID() ) ) )
					{
						//could not find a zone with this ID, use the display name instead...
						Date curDate = Calendar.getInstance().getTime();
						tzID = zone.getDisplayName( zone.inDaylightTime( curDate ), TimeZone.SHORT );
					}
				return( tzID );
			}

		/**
		 * Formats as year-month-day in GMT. The month gets +1 because Calendar months start at 0,
		 * and neither month nor day is zero-padded.
		 */
		static public String GetSQLDate( Date aDate )
			{
				//SQL dates are always GMT
				TimeZone timeZone = TimeZone.getTimeZone( "GMT+0:0" );
				com.ibm.icu.util.Calendar myCalendar =
					com.ibm.icu.util.Calendar.getInstance( timeZone, Locale.getDefault() );
				myCalendar.setTime( aDate );
				return( new String( myCalendar.get( com.ibm.icu.util.Calendar.YEAR ) + "-" +
														( myCalendar.get( com.ibm.icu.util.Calendar.MONTH ) + 1 ) + "-" +
														myCalendar.get( com.ibm.icu.util.Calendar.DATE ) ) );
			}

		static public long Max( long a, long b )
			{
				return( a > b ? a : b );
			}

		static public long Min( long a, long b )
			{
				return( a < b ? a : b );
			}

		/**
		 * Reads a fixed-width field of exactly maxLength bytes, blocking or throwing if the stream
		 * ends first. It keeps the bytes up to the first zero byte, or all of them if there is
		 * none, and decodes them with the platform charset.
		 */
		static public String readStringFromStream( DataInputStream importStream, int maxLength )
			throws IOException
			{
				byte[] strBuffer = new byte[maxLength];
				importStream.readFully( strBuffer );
				int strbuflen;
				for( strbuflen = 0; ( strbuflen < maxLength ) && ( strBuffer[strbuflen] != 0 );
						 strbuflen++ )
					{
					}

				String retStr = new String( strBuffer, 0, strbuflen );
				return( retStr );
			}

		/**
		 * Swaps the two bytes of a 16-bit value: 0x1234 splits into 0x12 and 0x34 and becomes
		 * 0x3412. Input is expected in 0 to 65535, since i % 256 is negative for negative i.
		 */
		static public int swapword( int i )
			{
				int hi = i >>> 8;
				int low = i % 256;
				i = ( low << 8 ) + hi;
				return( i );
			}

		/**
		 * Reverses all four bytes. The unsigned shifts split the value into two 16-bit halves in
		 * range for swapword, then the swapped halves trade places: 0x11223344 becomes 0x44332211.
		 */
		static public int swapint( int i )
			{
				int hi = i >>> 16;
				int low = i << 16;
				low = low >>> 16;
				hi = OTPUtils.swapword( hi );
				low = OTPUtils.swapword( low );
				i = ( low << 16 ) + hi;
				return( i );
			}

		/**
		 * Writes to the server logger with the given type and also echoes the text to standard
		 * output.
		 */
		public static void Log( String logstr, int nType )
			{
				OTPServer.GetServer().GetLogger().log( logstr, nType );
				System.out.println( logstr  );
			}

		/**
		 * Exceptions are logged as their toString() text with type 2, the same type this class
		 * uses for its error messages.
		 */
		public static void LogException( Exception e )
			{
				Log( e.toString(), 2 );
			}
	}

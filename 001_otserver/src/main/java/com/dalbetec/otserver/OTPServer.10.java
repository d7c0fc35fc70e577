package com.dalbetec.otserver;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.utils.OTPUtils;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import org.w3c.jigsaw.auth.GenericAuthFilter;
import org.w3c.jigsaw.frames.CgiFrame;
import org.w3c.jigsaw.http.httpd;
import org.w3c.tools.resources.FramedResource;
import org.w3c.tools.resources.InvalidResourceException;
import org.w3c.tools.resources.LookupResult;
import org.w3c.tools.resources.LookupState;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.Resource;
import org.w3c.tools.resources.ResourceReference;

/**
 * Holds the embedded Jigsaw server and handles registration and licensing state. Methods that
 * touch Jigsaw resources lock the looked-up resource and always unlock it in finally.
 */
public class OTPServer extends Thread {

  //--------------------------------------------------------------------------
  // public OTPServer methods

  public boolean SetWebViewerIsLoginRequired(boolean On) {
    // Adds or removes a GenericAuthFilter on the "Calendar" resource. It returns true when login
    // is already in the requested state or was changed successfully.
    String sValue = "";
    boolean retVal = false;

    httpd server = GetJigsawServer();
    FramedResource root = (FramedResource) server.getRoot();
    if (root != null) {
      try {
        // Lookup the Calendar directory
        LookupState lookup = new LookupState("Calendar");
        LookupResult result = new LookupResult(null);
        if (root.lookup(lookup, result)) {
          ResourceReference rr = result.getTarget();
          if (rr != null) {
            try {
              Resource calendar = rr.lock();
              // Find the GenericAuthFilter frame if it exists
              @SuppressWarnings("rawtypes")
              Class calFilter = Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter");
              // getFrame returns null when no filter is attached. That null is what tells this
              // method whether login is currently required.
              GenericAuthFilter filter = (GenericAuthFilter) calendar.getFrame(calFilter);
              // Active now?
              if (On) {
                if (filter == null) {
                  // Create a filter resource
                  try {
                    // If creation fails, filter stays null after the log message, and the
                    // registerFrame call below then fails and is caught by the outer handlers.
                    filter = (GenericAuthFilter) Class
                        .forName("org.w3c.jigsaw.auth.GenericAuthFilter")
                        .newInstance();
                  } catch (Exception ex) {
                    OTPUtils
                        .Log("Exception: Cannot create authorization filter resource, cannot change login requirement.", 2);
                  }
                  // Register it on the Calendar resource
                  @SuppressWarnings("rawtypes")
                  Hashtable defs = new Hashtable(3);
                  // The frame is registered with the fixed identifier "frame-1".
                  defs.put("identifier", "frame-1");
                  ((FramedResource) calendar).registerFrame(filter, defs);
                  // Mark the Calendar resource modified
                  calendar.markModified();
                  // Set the realm attribute
                  int nIndex = filter.lookupAttribute("realm");
                  // retVal becomes true only after the realm is set. If the attribute is missing,
                  // the filter stays registered but the method reports failure.
                  if (nIndex >= 0) {
                    sValue = "WebUser";
                    filter.setValue(nIndex, sValue);
                    filter.markModified();
                    retVal = true;
                    OTPUtils.Log("Web Viewer login requirement activated.", 0);
                  } else {
                    String sErr = "Error: No Calendar GenericAuthFilter Realm attribute found, cannot change login requirement.";
                    OTPUtils.Log(sErr, 2);
                  }
                } else {
                  OTPUtils.Log("Login already required.", 0);
                  retVal = true;
                }
              } else {
                // Not active
                if (filter != null) {
                  // Remove the filter resource
                  calendar.unregisterFrame(filter);
                  // Mark the Calendar resource modified
                  calendar.markModified();
                  // Delete the filter resource
                  filter.delete();
                }
                // Removing login counts as success even when no filter was present.
                retVal = true;
                OTPUtils.Log("Web Viewer login requirement removed.", 0);
              }
            } catch (InvalidResourceException ire) {
              OTPUtils
                  .Log("Exception: Invalid Calendar directory resource, cannot change login requirement.", 2);
            } catch (Exception e) {
              OTPUtils
                  .Log("WebViewer settings Exception: " + e.toString()
                      + ". Cannot change login requirement.", 2);
            } catch (Error e) {
              OTPUtils
                  .Log("WebViewer settings Error: " + e.toString() + ". Cannot change login requirement.", 2);
            } finally {
              // The unlock runs on every path, including Errors, so the resource lock is never
              // held past this method.
              rr.unlock();
            }
          } else {
            OTPUtils
                .Log("Lookup of Calendar directory failed, no result target.  Cannot change login requirement.", 2);
          }
        } else {
          OTPUtils
              .Log("Lookup of Calendar directory failed, cannot change login requirement.", 2);
        }
      } catch (ProtocolException pe) {
        OTPUtils
            .Log("Protocol exception: " + pe.toString() + ". Lookup of Calendar directory failed, cannot change login requirement.", 2);
      }
    } else {
      OTPUtils.Log("No root resource on server! Lookup of Calendar directory failed, cannot change login requirement.", 2);
    }
    // checkpoint runs even after a failure, so any frame registered before the failure is still
    // saved.
    server.checkpoint();

    return retVal;
  }

  /**
   * Reads a CgiFrame attribute of calendar.cgi and returns "" on any failure. bFirst is used only
   * for "command", which is a two-element array.
   */
  public String GetCalendarCGIAttribute(String sAttrib, boolean bFirst) {
    String sValue = "";

    FramedResource root = (FramedResource) GetJigsawServer().getRoot();
    if (root != null) {
      try {
        // Lookup the calendar.cgi resource to get the executable CGI Framed resource path
        LookupState lookup = new LookupState("cgi-bin/Calendars/calendar.cgi");
        LookupResult result = new LookupResult(null);
        if (root.lookup(lookup, result)) {
          ResourceReference rr = result.getTarget();
          if (rr != null) {
            try {
              Resource cgi = rr.lock();
              // Find the CgiFrame if it exists
              @SuppressWarnings("rawtypes")
              Class cgiFrame = Class.forName("org.w3c.jigsaw.frames.CgiFrame");
              CgiFrame frame = (CgiFrame) cgi.getFrame(cgiFrame);
              if (frame != null) {
                // Read the requested attribute
                int nIndex = frame.lookupAttribute(sAttrib);
                if (nIndex >= 0) {
                  if (sAttrib.equals("command")) {
                    String Paths[] = {"", ""};
                    // The {"", ""} array is the default when the attribute is unset, so both
                    // indexes exist. A stored array shorter than 2 elements would throw and be
                    // logged.
                    Paths = (String[]) frame.getValue(nIndex, Paths);
                    if (bFirst) {
                      sValue = Paths[0].toString();
                    } else {
                      sValue = Paths[1].toString();
                    }
                  } else {
                    sValue = (String) frame.getValue(nIndex, sValue);
                  }
                } else {
                  String sErr = "Error: No Calendar CGIFrame " + sAttrib + " attribute found, unable to access paths.";
                  OTPUtils.Log(sErr, 2);
                }
              } else {
                OTPUtils
                    .Log("Error: No Calendar CGIFrame found for calendar.cgi, unable to access paths.", 2);
              }
            } catch (InvalidResourceException ire) {
              OTPUtils
                  .Log("Exception: Invalid calendar.cgi resource, unable to access paths.", 2);
            } catch (Exception e) {
              OTPUtils
                  .Log("WebViewer settings Exception: " + e.toString()
                      + ", unable to access paths.", 2);
            } catch (Error e) {
              OTPUtils
                  .Log("WebViewer settings Error: " + e.toString() + ", unable to access paths.", 2);
            } finally {
              rr.unlock();
            }
          } else {
            OTPUtils
                .Log("Lookup of calendar.cgi failed, no result target, unable to access paths.", 2);
          }
        } else {
          OTPUtils
              .Log("Lookup of calendar.cgi failed, unable to access paths.", 2);
        }
      } catch (ProtocolException pe) {
        OTPUtils
            .Log("Protocol exception: " + pe.toString() + ". Lookup of calendar.cgi failed, unable to access paths.", 2);
      }
    } else {
      OTPUtils.Log("No root resource on server! Lookup of calendar.cgi failed, unable to access paths.", 2);
    }

    return sValue;
  }

  public boolean StoreCalendarCGISettings(String cgiinterpreter, String cgicommandline1, String cgicommandline2) {

    // The interpreter is saved to the database only when both the interpreter and the command were
    // updated on the frame.
    if (UpdateCalendarCGISettings(cgiinterpreter, cgicommandline1, cgicommandline2)) {
      fDBAccess.SetCGIInterpreter(cgiinterpreter);
      return true;
    }

    return false;
  }

  /**
   * Returns true only if both attributes were set. If only the interpreter is found, it stays
   * changed and is checkpointed, yet the method returns false.
   */
  public boolean UpdateCalendarCGISettings(String cgiinterpreter, String cgicommandline1, String cgicommandline2) {

    boolean bInterpreterUpdated = false;
    boolean bCommandUpdated = false;

    FramedResource root = (FramedResource) fJigsawServer.getRoot();
    if (root != null) {
      try {
        // Lookup the calendar.cgi resource to get the executable CGI Framed resource path
        LookupState lookup = new LookupState("cgi-bin/Calendars/calendar.cgi");
        LookupResult result = new LookupResult(null);
        if (root.lookup(lookup, result)) {
          ResourceReference rr = result.getTarget();
          if (rr != null) {
            try {
              Resource cgi = rr.lock();
              // Find the CgiFrame if it exists
              @SuppressWarnings("rawtypes")
              Class cgiFrame = Class.forName("org.w3c.jigsaw.frames.CgiFrame");
              CgiFrame frame = (CgiFrame) cgi.getFrame(cgiFrame);
              if (frame != null) {
                // Set the interpreter attribute
                int nIndex = frame.lookupAttribute("interpreter");
                if (nIndex >= 0) {
                  frame.setValue(nIndex, cgiinterpreter);
                  frame.markModified();
                  cgi.markModified();
                  bInterpreterUpdated = true;
                  OTPUtils.Log("WebViewer interpreter setting updated.", 0);
                } else {
                  String sErr = "Error: No Calendar CGIFrame interpreter attribute found, unable to update interpreter path.";
                  OTPUtils.Log(sErr, 2);
                }
                // Set the command attribute (array)
                nIndex = frame.lookupAttribute("command");
                if (nIndex >= 0) {
                  String Paths[] = {cgicommandline1, cgicommandline2};
                  frame.setValue(nIndex, Paths);
                  frame.markModified();
                  cgi.markModified();
                  bCommandUpdated = true;
                  OTPUtils.Log("WebViewer command setting updated.", 0);
                } else {
                  String sErr = "Error: No Calendar CGIFrame command attribute found, unable to update command paths.";
                  OTPUtils.Log(sErr, 2);
                }
              } else {
                OTPUtils
                    .Log("Error: No Calendar CGIFrame found for calendar.cgi, unable to update paths.", 2);
              }
            } catch (InvalidResourceException ire) {
              OTPUtils
                  .Log("Exception: Invalid calendar.cgi resource, unable to update paths.", 2);
            } catch (Exception e) {
              OTPUtils
                  .Log("WebViewer settings update Exception: " + e.toString()
                      + ", unable to update paths.", 2);
            } catch (Error e) {
              OTPUtils
                  .Log("WebViewer settings update Error: " + e.toString() + ", unable to update paths.", 2);
            } finally {
              rr.unlock();
            }
          } else {
            OTPUtils
                .Log("Lookup of calendar.cgi failed, no result target, unable to update paths.", 2);
          }
        } else {
          OTPUtils
              .Log("Lookup of calendar.cgi failed, unable to update paths.", 2);
        }
      } catch (ProtocolException pe) {
        OTPUtils
            .Log("Protocol exception: " + pe.toString() + ". Lookup of calendar.cgi failed, unable to update paths.", 2);
      }
    } else {
      OTPUtils.Log("No root resource on server! Lookup of calendar.cgi failed, unable to update paths.", 2);
    }
    // Checkpointing saves whichever attribute did succeed, even on partial failure.
    fJigsawServer.checkpoint();

    if (bInterpreterUpdated && bCommandUpdated) {
      return true;
    }

    return false;
  }

  public boolean UpdateLogCGISettings(String cgiinterpreter, String cgicommandline1, String cgicommandline2) {

    boolean bInterpreterUpdated = false;
    boolean bCommandUpdated = false;

    FramedResource root = (FramedResource) fJigsawServer.getRoot();
    if (root != null) {
      try {
        // Lookup the /Dalbetec/OTPLog.cgi resource to get the executable CGI Framed resource path
        LookupState lookup = new LookupState("Dalbetec/OTPLog.cgi");
        LookupResult result = new LookupResult(null);
        if (root.lookup(lookup, result)) {
          ResourceReference rr = result.getTarget();
          if (rr != null) {
            try {
              Resource cgi = rr.lock();
              // Find the CgiFrame if it exists
              @SuppressWarnings("rawtypes")
              Class cgiFrame = Class.forName("org.w3c.jigsaw.frames.CgiFrame");
              CgiFrame frame = (CgiFrame) cgi.getFrame(cgiFrame);
              if (frame != null) {
                // Set the interpreter attribute
                int nIndex = frame.lookupAttribute("interpreter");
                if (nIndex >= 0) {
                  frame.setValue(nIndex, cgiinterpreter);
                  frame.markModified();
                  cgi.markModified();
                  bInterpreterUpdated = true;
                  OTPUtils.Log("Log interpreter setting updated.", 0);
                } else {
                  String sErr = "Error: No Log CGIFrame interpreter attribute found, unable to update interpreter path.";
                  OTPUtils.Log(sErr, 2);
                }
                // Set the command attribute (array)
                if (cgicommandline1.length() > 0) {
                  nIndex = frame.lookupAttribute("command");
                  if (nIndex >= 0) {
                    String Paths[] = {cgicommandline1, cgicommandline2};
                    frame.setValue(nIndex, Paths);
                    frame.markModified();
                    cgi.markModified();
                    bCommandUpdated = true;
                    OTPUtils.Log("Log command setting updated.", 0);
                  } else {
                    String sErr = "Error: No Log CGIFrame command attribute found, unable to update command paths.";
                    OTPUtils.Log(sErr, 2);
                  }
                }
              } else {
                OTPUtils
                    .Log("Error: No Log CGIFrame found for calendar.cgi, unable to update paths.", 2);
              }
            } catch (InvalidResourceException ire) {
              OTPUtils
                  .Log("Exception: Invalid OTPLog.cgi resource, unable to update paths.", 2);
            } catch (Exception e) {
              OTPUtils
                  .Log("Log settings update Exception: " + e.toString()
                      + ", unable to update paths.", 2);
            } catch (Error e) {
              OTPUtils
                  .Log("Log settings update Error: " + e.toString() + ", unable to update paths.", 2);
            } finally {
              rr.unlock();
            }
          } else {
            OTPUtils
                .Log("Lookup of OTPLog.cgi failed, no result target, unable to update paths.", 2);
          }
        } else {
          OTPUtils
              .Log("Lookup of OTPLog.cgi failed, unable to update paths.", 2);
        }
      } catch (ProtocolException pe) {
        OTPUtils
            .Log("Protocol exception: " + pe.toString() + ". Lookup of OTPLog.cgi failed, unable to update paths.", 2);
      }
    } else {
      OTPUtils.Log("No root resource on server! Lookup of OTPLog.cgi failed, unable to update paths.", 2);
    }
    fJigsawServer.checkpoint();

    // Both updates are required for success, as with the calendar CGI.
    if (bInterpreterUpdated && bCommandUpdated) {
      return true;
    }

    return false;
  }

  /**
   * These are synchronized on this object so that the reg-check time is read and written
   * atomically across threads.
   */
  public synchronized int GetLastRegCheck() {
    return fLastRegCheck;
  }

  public synchronized void SetLastRegCheck(int nNewCheckTime) {
    fLastRegCheck = nNewCheckTime;
  }

  public String GetSerialNumber() {
    String ret;
    // Guards the Properties against concurrent readers and writers inside this class. A missing
    // property returns null.
    synchronized (fServerProperties) {
      ret = fServerProperties.getProperty("serialnumber");
    }
    return ret;
  }

  public String GetAnnualCode() {
    String ret;
    // Locking on m_regcode locks the current String object. SetAnnualCode replaces that object, so
    // a reader and a writer can hold different locks at once.
    synchronized (m_regcode) {
      ret = m_regcode;
    }
    return ret;
  }

  public void SetAnnualCode(String newcode) {
    synchronized (m_regcode) {
      m_regcode = newcode;
      WriteOTPLFile();
    }
  }

  public boolean GetDemoExtended() {
    boolean bExtended;
    synchronized (fServerProperties) {
      // A missing "dextend" property parses as false.
      bExtended = Boolean.parseBoolean(fServerProperties.getProperty("dextend"));
    }
    return bExtended;
  }

  public void SetDemoExtended(boolean bExtended) {
    synchronized (fServerProperties) {
      fServerProperties.setProperty("dextend", Boolean.toString(bExtended));
      // Only the dirty flag is set here, and the property is persisted later by whatever saves
      // dirty settings.
      fSettingsDirty = true;
    }
  }

  public void StoreSerialNumber(String serialnumber) {
    synchronized (fServerProperties) {
      fServerProperties.put("serialnumber", serialnumber);
      fSettingsDirty = true;
    }
  }

  public boolean SetSerialNumber(String serialnumber) {

    // The comparison ignores case. Re-entering the current serial returns true without checking it
    // again or touching any settings.
    if (!serialnumber.equalsIgnoreCase(GetSerialNumber())) {
      int result = GoodSerialNumber(serialnumber);
      if (result > 0) {
        UpdateRegistration(serialnumber, result);
        StoreSerialNumber(serialnumber);
        // The demo upgrade is offered only once, from basic demo to extra demo. After it
        // m_bDemoExtra is true, so entering "151515" again returns false.
        return true;
      } else if (m_bDemo && !m_bDemoExtra && serialnumber.equalsIgnoreCase("151515")) {
        // Demo basic, set up an advanced demo
        m_bDemo = false;
        m_bDemoExtra = true;
        SetDemoExtended(m_bDemoExtra);
        // Activate extras
        SetWebViewerActive(true);
        SetPalmSyncActive(true);
        SetOnlineSchedulingActive(true);
        // Set an expiration date 15 days from now
        Calendar newReg = Calendar.getInstance(GetTimeZone());
        newReg.add(Calendar.DATE, 15);
        SetRegDate(newReg.getTime());
        return true;
      } else {
        return false;
      }
    }

    return true;
  }

  public boolean UpdateAnnualCode(String newCode) {
    // The code must be exactly 15 characters, carry a decodable date (nonzero), and encode the
    // same user count as the current serial. Otherwise the stored code stays unchanged.
    if (!newCode.equalsIgnoreCase(GetAnnualCode())) {
      if (newCode.length() != 15) {
        return false;
      }
      long newDate = OTPUtils.DecodeRegistrationDate(newCode);
      long numUsers = OTPUtils.DecodeNumUsers(newCode);
      if (newDate == 0 || numUsers != GetMaxUsers()) {
        return false;
      }
      // The in-memory copy and the OTPL file are written first, then the database. If the database
      // write throws, the two copies disagree.
      SetAnnualCode(newCode);
      fDBAccess.SetAnnualCode(newCode);
    }
    return true;
  }

  //--------------------------------------------------------------------------
  // serial number algorithms

  int GoodSerialNumber(String serialNumber) {

    // Serial numbers are exactly 21 characters, and every other length scores 0. The 8 scrambled
    // digits must form a number above this base that is an exact multiple of kMultiplier. Any
    // non-digit among the chosen characters makes Integer.valueOf throw NumberFormatException,
    // which is not caught here.
    int kSerialNumBase = 11000000;
    int kMultiplier = 1330;
    int result = 0;

    if (serialNumber != null && serialNumber.length() == 21) {

      char[] swapArray = new char[8];

      // get the start of the string as an int: look at 7, 15, 12, 18, 10, 20, 5, & 3 (counting first char as 1)
      String tempNum = new String(serialNumber);
      // charAt indexes are zero-based, so charAt(6) is the 7th character in the comment's
      // one-based list. The order of the picks sets the digit order: the character at index 6
      // becomes the most significant digit.
      swapArray[0] = tempNum.charAt(6);
      swapArray[1] = tempNum.charAt(14);
      swapArray[2] = tempNum.charAt(11);
      swapArray[3] = tempNum.charAt(17);
      swapArray[4] = tempNum.charAt(9);
      swapArray[5] = tempNum.charAt(19);
      swapArray[6] = tempNum.charAt(4);
      swapArray[7] = tempNum.charAt(2);
      String sSerialNum = new String(swapArray);
      Integer serialInt = Integer.valueOf(sSerialNum);
      int serialN = serialInt.intValue();
      // Both tests must hold. For example, 11000000 itself fails because the test is strictly
      // greater than the base.
      if (serialN > kSerialNumBase && (serialN % kMultiplier) == 0) {

        int userNum = 0;
        // get the number out, look at 6, 19, 2, & 13 (counting first char as 1)
        swapArray = new char[4];
        swapArray[0] = tempNum.charAt(5);
        swapArray[1] = tempNum.charAt(18);
        swapArray[2] = tempNum.charAt(1);
        swapArray[3] = tempNum.charAt(12);
        sSerialNum = new String(swapArray);
        userNum = Integer.valueOf(sSerialNum).intValue();

        // Any user count above 1000 is treated as unlimited and stored as 32000. A count of 0
        // gives result 0, which callers read as an invalid serial.
        if (userNum > 1000) {
          userNum = 32000;
        }
        result = userNum;
      }
    }

    // Returns the max user count for a valid serial and 0 otherwise. It never returns a negative
    // value, so callers test result > 0.
    return result;
  }

  /**
   * This assumes the serial already passed GoodSerialNumber, so the length of 21 is guaranteed.
   * The OS user digits and hex flag characters are not checked again, and bad characters throw
   * NumberFormatException.
   */
  private void UpdateRegistration(String serialNumber, int maxUsers) {
    // maxUsers was already read in GoodSerialNumber
    SetMaxUsers(maxUsers);
    // OS users: look at 17, 14, 21, 1, & 8 (counting first char as 1)
    char[] swapArray = new char[5];
    // The picked characters, at indexes 16, 13, 20, 0 and 7, are read as a 5-digit decimal OS user
    // count. For example, "00025" gives 25.
    swapArray[0] = serialNumber.charAt(16);
    swapArray[1] = serialNumber.charAt(13);
    swapArray[2] = serialNumber.charAt(20);
    swapArray[3] = serialNumber.charAt(0);
    swapArray[4] = serialNumber.charAt(7);
    String osUserL = new String(swapArray);
    int osuserNum = Integer.valueOf(osUserL).intValue();
    SetMaxOSUsers(osuserNum);
    // Feature flags from char 16 (hex)
    long codeNumber = Long.parseLong(serialNumber.substring(15, 16), 16);
    if ((codeNumber & 0x01) == 0x01) {
      SetContactsActive(true);
    } else {
      SetContactsActive(false);
    }
    if ((codeNumber & 0x02) == 0x02) {
      SetWebClientActive(true);
    } else {
      SetWebClientActive(false);
    }
    if ((codeNumber & 0x04) == 0x04) {
      SetPalmSyncActive(true);
    } else {
      SetPalmSyncActive(false);
    }
    if ((codeNumber & 0x08) == 0x08) {
      SetSSLActive(true);
    } else {
      SetSSLActive(false);
    }
    // More feature flags from char 11 (hex)
    codeNumber = Long.parseLong(serialNumber.substring(10, 11), 16);
    if ((codeNumber & 0x01) == 0x01) {
      SetWebViewerActive(true);
    } else {
      SetWebViewerActive(false);
    }
    if ((codeNumber & 0x02) == 0x02) {
      SetExternalDBAccessActive(true);
    } else {
      SetExternalDBAccessActive(false);
    }
    if ((codeNumber & 0x04) == 0x04) {
      SetNoAnnualFee(true);
    } else {
      SetNoAnnualFee(false);
    }
    // Online scheduling overrides earlier bits. It forces no-annual-fee off and contacts on even
    // if bits 0x04 here or 0x01 in char 16 said otherwise, so this check must stay after those.
    if ((codeNumber & 0x08) == 0x08) {
      SetOnlineSchedulingActive(true);
      SetNoAnnualFee(false);
      SetContactsActive(true);
    } else {
      SetOnlineSchedulingActive(false);
    }
    // BB sync user level from char 4 (hex)
    codeNumber = Long.parseLong(serialNumber.substring(3, 4), 16);
    // Only 1, 2, 3 and F are valid BB sync levels. Any other nonzero hex digit switches BB sync
    // off, and the max BB user setting is left unchanged.
    if (codeNumber != 0) {
      SetBBSyncActive(true);
      if (codeNumber == 0x01) {
        SetMaxBBUsers(5);
      } else if (codeNumber == 0x02) {
        SetMaxBBUsers(20);
      } else if (codeNumber == 0x03) {
        SetMaxBBUsers(50);
      } else if (codeNumber == 0x0F) {
        SetMaxBBUsers(Integer.MAX_VALUE);
      } else {
        SetBBSyncActive(false);
      }
    } else {
      SetBBSyncActive(false);
    }
  }

  //--------------------------------------------------------------------------
  // private OTPServer methods

  private Date GetRegDate() {
    Date regdate = null;
    String regdatestr = GetAnnualCode();
    // An empty or undecodable annual code gives null, and callers must handle a missing
    // registration date.
    if (regdatestr.length() > 0) {
      long nMillis = OTPUtils.DecodeRegistrationDate(regdatestr);
      if (nMillis > 0) {
        regdate = new Date();
        regdate.setTime(nMillis);
      }
    }
    return regdate;
  }

  //--------------------------------------------------------------------------
  // private OTPServer data members

  // Other data
  private OTPLocalDB fDBAccess = null;
  private httpd fJigsawServer = null;

  // Registration checking:
  //
  // Last registration check time
  private int fLastRegCheck = 0;

  // Annual fee code
  private String m_regcode = "";

  // Server settings
  private Properties fServerProperties;

  // Set when the server properties are changed
  private boolean fSettingsDirty = false;

  // Demo mode (used by SetSerialNumber)
  private boolean m_bDemo = false;        // basic demo
  private boolean m_bDemoExtra = false;    // demo for extra features
}

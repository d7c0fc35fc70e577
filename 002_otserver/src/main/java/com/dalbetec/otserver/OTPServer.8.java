/*
 * Manages settings of an embedded Jigsaw HTTP server, along with registration state kept in a
 * shared properties object. Each web-setting method follows the same path. It takes the server
 * root, looks up a resource by relative path, locks its reference, and fetches a frame by class.
 * It then reads or changes one attribute and unlocks in a finally block. The setters also call
 * checkpoint afterwards. Failures at each step are logged at level 2 and reported through the
 * return value rather than thrown. The registration methods read and write fServerProperties under
 * that object's monitor, then validate serial numbers and annual codes before moving the
 * registration date and copying the annual code to the database layer.
 */
package com.dalbetec.otserver;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.db.OTPDBAccess;
import com.dalbetec.otserver.utils.OTPUtils;
import java.util.Date;
import java.util.Hashtable;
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

public class OTPServer  extends Thread{

  //
  // Data members

  private OTPDBAccess                       fDBAccess = null;
  /**
   * The Update*CGISettings methods dereference this field directly rather than going through
   * GetJigsawServer(), so it must be set before they are called.
   */
  private httpd                             fJigsawServer = null;
  /**
   * Guarded by this object's monitor through the synchronized getter and setter, which is a
   * different lock from the one protecting fServerProperties.
   */
  private int                               fLastRegCheck = 0;

  /**
   * Holds the registration keys "serialnumber", "regcode" and "dextend"; every accessor in this
   * class synchronizes on this object itself before touching them.
   */
  private java.util.Properties              fServerProperties;
  /**
   * Set to true by StoreSerialNumber when a new serial number is put into the properties.
   */
  private boolean                           fSettingsDirty = false;
  /**
   * The demo-extension branch of SetSerialNumber runs only while this is true and m_bDemoExtra is
   * false.
   */
  private boolean                           m_bDemo = false;
  /**
   * Once the demo extension is used this becomes true, which blocks the same extension from being
   * applied a second time.
   */
  private boolean                           m_bDemoExtra = false;

  //
  // Getter/setter methods

  public boolean GetWebViewerIsLoginRequired()
  {
   // Defaults to true, so any failed lookup or exception reports login as required; only a
   // successful lookup that finds no GenericAuthFilter frame returns false.
   boolean              retVal = true;
   httpd                server = GetJigsawServer();
   FramedResource       root = (FramedResource)server.getRoot();

   if (root != null) {
    try {
     // The path is resolved relative to the server root, so this targets the top-level Calendar
     // directory resource.
     LookupState lookup   = new LookupState("Calendar");
     LookupResult result  = new LookupResult(null);

     if(root.lookup(lookup, result)) {
      ResourceReference rr = result.getTarget();

      if (rr != null) {
       Resource                calendar;
       Class                   calFilter;
       GenericAuthFilter       filter;

       try {
        // lock() hands back the live resource; the matching unlock() in finally runs whether the
        // frame lookup succeeds or throws.
        calendar = rr.lock();
        // getFrame needs a Class object, so the filter class is resolved by name before the frame
        // search.
        calFilter       = Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter");
        filter          = (GenericAuthFilter)calendar.getFrame(calFilter);

        // No authorization filter on the Calendar directory means no login
        if (filter == null) retVal = false;
       } // try
       catch (InvalidResourceException ire) {
        OTPUtils.Log("Exception: Invalid Calendar directory resource, unable to retrieve login requirement.", 2);
       } // catch
       catch (java.lang.Exception e) {
        OTPUtils.Log("WebViewer settings Exception: " + e.toString() + ", unable to retrieve login requirement.", 2);
       } // catch
       catch (java.lang.Error e) {
        OTPUtils.Log("WebViewer settings Error: " + e.toString() + ", unable to retrieve login requirement.", 2);
       } // catch
       finally {
        // Releases the reference on every path through the inner try, including the Error catch.
        rr.unlock();
       } // finally
      } // if (rr != null)
      else
       OTPUtils.Log("Lookup of Calendar directory failed, no result target, unable to retrieve login requirement.", 2);
     } // if (root.lookup(lookup, result))
     else
      OTPUtils.Log("Lookup of Calendar directory failed, unable to retrieve login requirement.", 2);
    } // try
    catch (ProtocolException pe) {
     OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of Calendar directory failed, unable to retrieve login requirement.", 2);
    }
   } // if (root != null)
   else
    OTPUtils.Log("No root resource on server! Lookup of Calendar directory failed, unable to retrieve login requirement.", 2);

   return retVal;
  } // GetWebViewerIsLoginRequired()

  /**
   * With On true, attaches a new GenericAuthFilter to the Calendar directory and sets its realm to
   * "WebUser"; with On false, detaches and deletes any existing filter. A filter that is already
   * present counts as success and leaves its realm as it was.
   */
  public boolean SetWebViewerIsLoginRequired(boolean On)
  {
   String               sValue = "";
   // Stays false unless a branch below reaches the state that was asked for.
   boolean              retVal = false;
   httpd                server = GetJigsawServer();
   FramedResource       root = (FramedResource)server.getRoot();

   if (root != null) {
    try {
     LookupState lookup   = new LookupState("Calendar");
     LookupResult result  = new LookupResult(null);

     if(root.lookup(lookup, result)) {
      ResourceReference rr = result.getTarget();

      if (rr != null) {
       Resource                calendar;
       Class                   calFilter;
       GenericAuthFilter       filter;

       try {
        calendar = rr.lock();
        calFilter       = Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter");
        filter          = (GenericAuthFilter)calendar.getFrame(calFilter);

        if (On) {
         if (filter == null) {
          try {
           // Creates the filter reflectively from the same class name used for the getFrame
           // lookup.
           filter = (GenericAuthFilter)Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter").newInstance();
          }
          catch (java.lang.Exception ex) {
           OTPUtils.Log("Exception: Cannot create authorization filter resource, cannot change login requirement.", 2);
          } // catch

          int                   nIndex;
          Hashtable<String,String>     defs = new Hashtable<String,String>(3);

          // The defs table supplies the identifier attribute under which the new frame is
          // registered.
          defs.put("identifier", "frame-1");
          ((FramedResource)(Object)calendar).registerFrame(filter, defs);
          // Marking the Calendar resource modified lets the newly registered frame be persisted
          // when the server checkpoints.
          calendar.markModified();
          // A negative index means the filter has no realm attribute; the frame stays registered
          // but retVal remains false.
          nIndex = filter.lookupAttribute("realm");

          if (nIndex >= 0) {
           sValue = "WebUser";
           filter.setValue(nIndex, (Object)sValue);
           filter.markModified();
           retVal = true;
           OTPUtils.Log("Web Viewer login requirement activated.", 0);
          } // if (nIndex >= 0)
          else {
           String sErr = "Error: No Calendar GenericAuthFilter Realm attribute found, cannot change login requirement.";
           OTPUtils.Log(sErr, 2);
          } // else
         } // if (filter == null)
         else {
          OTPUtils.Log("Login already required.", 0);
          retVal = true;
         }
        } // if (On)
        else {
         if (filter != null) {
          // The frame is unregistered before it is deleted. Removal reports success even when no
          // filter existed, so turning login off twice still returns true.
          calendar.unregisterFrame(filter);
          calendar.markModified();
          filter.delete();
         } // if (filter != null)
         retVal = true;
         OTPUtils.Log("Web Viewer login requirement removed.", 0);
        } // else
       } // try
       catch (InvalidResourceException ire) {
        OTPUtils.Log("Exception: Invalid Calendar directory resource, cannot change login requirement.", 2);
       } // catch
       catch (java.lang.Exception e) {
        OTPUtils.Log("WebViewer settings Exception: " + e.toString() + ". Cannot change login requirement.", 2);
       } // catch
       catch (java.lang.Error e) {
        OTPUtils.Log("WebViewer settings Error: " + e.toString() + ". Cannot change login requirement.", 2);
       } // catch
       finally {
        rr.unlock();
       } // finally
      } // if (rr != null)
      else
       OTPUtils.Log("Lookup of Calendar directory failed, no result target.  Cannot change login requirement.", 2);
     } // if (root.lookup(lookup, result))
     else
      OTPUtils.Log("Lookup of Calendar directory failed, cannot change login requirement.", 2);
    } // try
    catch (ProtocolException pe) {
     OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of Calendar directory failed, cannot change login requirement.", 2);
    }
   } // if (root != null)
   else
    OTPUtils.Log("No root resource on server! Lookup of Calendar directory failed, cannot change login requirement.", 2);

   // Checkpoint runs whatever the outcome, so any partial change made above is saved too.
   server.checkpoint();
   return retVal;
  } // SetWebViewerIsLoginRequired(boolean On)

  /**
   * Reads one attribute of the CgiFrame on calendar.cgi and returns it as a string, or "" on any
   * failure. bFirst only matters for "command": it picks element 0 when true and element 1 when
   * false.
   */
  public String GetCalendarCGIAttribute(String sAttrib, boolean bFirst)
  {
   String               sValue = "";
   httpd                server = GetJigsawServer();
   FramedResource       root = (FramedResource)server.getRoot();

   if (root != null) {
    try {
     LookupState lookup   = new LookupState("cgi-bin/Calendars/calendar.cgi");
     LookupResult result  = new LookupResult(null);

     if(root.lookup(lookup, result)) {
      ResourceReference rr = result.getTarget();

      if (rr != null) {
       Resource                res;
       Class                   calFilter;
       CgiFrame                calFrame;

       try {
        res = rr.lock();
        calFilter = Class.forName("org.w3c.jigsaw.frames.CgiFrame");
        calFrame   = (CgiFrame)(Object)res.getFrame(calFilter);

        if (calFrame != null) {
         int nIndex = calFrame.lookupAttribute(sAttrib);

         if (nIndex >= 0) {
          if (sAttrib.equals("command")) {
           // The command attribute holds two command lines
           String[] array = {"", ""};
            // The passed array is the default value. When the attribute is unset the result is two
            // empty strings, so indexing 0 and 1 stays in range.
            array = (String[])calFrame.getValue(nIndex, array);
            if (bFirst)
             sValue = array[0].toString();
            else
             sValue = array[1].toString();
          } // if (sAttrib.equals("command"))
          else
           sValue = (String)calFrame.getValue(nIndex, sValue);
         } // if (nIndex >= 0)
         else {
          String sErr = "Error: No Calendar CGIFrame " + sAttrib + " attribute found, unable to access paths.";
          OTPUtils.Log(sErr, 2);
         } // else
        } // if (calFrame != null)
        else
         OTPUtils.Log("Error: No Calendar CGIFrame found for calendar.cgi, unable to access paths.", 2);
       } // try
       catch (InvalidResourceException ire) {
        OTPUtils.Log("Exception: Invalid calendar.cgi resource, unable to access paths.", 2);
       } // catch
       catch (java.lang.Exception e) {
        OTPUtils.Log("WebViewer settings Exception: " + e.toString() + ", unable to access paths.", 2);
       } // catch
       catch (java.lang.Error e) {
        OTPUtils.Log("WebViewer settings Error: " + e.toString() + ", unable to access paths.", 2);
       } // catch
       finally {
        rr.unlock();
       } // finally
      } // if (rr != null)
      else
       OTPUtils.Log("Lookup of calendar.cgi failed, no result target, unable to access paths.", 2);
     } // if (root.lookup(lookup, result))
     else
      OTPUtils.Log("Lookup of calendar.cgi failed, unable to access paths.", 2);
    } // try
    catch (ProtocolException pe) {
     OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of calendar.cgi failed, unable to access paths.", 2);
    }
   } // if (root != null)
   else
    OTPUtils.Log("No root resource on server! Lookup of calendar.cgi failed, unable to access paths.", 2);

   return sValue;
  } // GetCalendarCGIAttribute(String sAttrib, boolean bFirst)

  /**
   * Writes the three values to the database only after the Jigsaw update reports that both
   * interpreter and command were set. On false the database is untouched, even if the interpreter
   * alone was already changed in Jigsaw.
   */
  public boolean StoreCalendarCGISettings(String cgiinterpreter, String cgicommandline1, String cgicommandline2)
  {
   if (UpdateCalendarCGISettings(cgiinterpreter, cgicommandline1, cgicommandline2)) {
    fDBAccess.SetCGIInterpreter(cgiinterpreter);
    fDBAccess.SetCGICommandline1(cgicommandline1);
    fDBAccess.SetCGICommandline2(cgicommandline2);
    return true;
   }

   return false;
  } // StoreCalendarCGISettings(String cgiinterpreter, String cgicommandline1, String cgicommandline2)

  /**
   * Sets the interpreter attribute, then the command attribute as [cgicommandline1,
   * cgicommandline2], on the calendar.cgi CgiFrame. Returns true only when both succeeded. A
   * failure on one does not undo the other, and checkpoint still runs.
   */
  public boolean UpdateCalendarCGISettings(String cgiinterpreter, String cgicommandline1, String cgicommandline2)
  {
   boolean              bInterpreterUpdated = false;
   boolean              bCommandUpdated = false;
   FramedResource       root = (FramedResource)fJigsawServer.getRoot();

   if (root != null) {
    try {
     LookupState lookup   = new LookupState("cgi-bin/Calendars/calendar.cgi");
     LookupResult result  = new LookupResult(null);

     if(root.lookup(lookup, result)) {
      ResourceReference rr = result.getTarget();

      if (rr != null) {
       Resource                cal;
       Class                   calCGI;
       CgiFrame                calFrame;

       try {
        cal = rr.lock();
        calCGI = Class.forName("org.w3c.jigsaw.frames.CgiFrame");
        calFrame   = (CgiFrame)(Object)cal.getFrame(calCGI);

        if (calFrame != null) {
         int nIndex = calFrame.lookupAttribute("interpreter");

         if (nIndex >= 0) {
          // Both the frame and its owning resource are marked modified so that the checkpoint
          // persists the new value.
          calFrame.setValue(nIndex, cgiinterpreter);
          calFrame.markModified();
          cal.markModified();
          bInterpreterUpdated = true;
          OTPUtils.Log("WebViewer interpreter setting updated.", 0);
         } // if (nIndex >= 0)
         else {
          String sErr = "Error: No Calendar CGIFrame interpreter attribute found, unable to update interpreter path.";
          OTPUtils.Log(sErr, 2);
         } // else

         nIndex = calFrame.lookupAttribute("command");

         if (nIndex >= 0) {
          // Uses the same two-element layout that GetCalendarCGIAttribute reads back by index.
          String[] array = new String[2];

           array[0] = cgicommandline1;
           array[1] = cgicommandline2;

           calFrame.setValue(nIndex, array);
           calFrame.markModified();
           cal.markModified();
           bCommandUpdated = true;
           OTPUtils.Log("WebViewer command setting updated.", 0);
         } // if (nIndex >= 0)
         else {
          String sErr = "Error: No Calendar CGIFrame command attribute found, unable to update command paths.";
          OTPUtils.Log(sErr, 2);
         } // else
        } // if (calFrame != null)
        else
         OTPUtils.Log("Error: No Calendar CGIFrame found for calendar.cgi, unable to update paths.", 2);
       } // try
       catch (InvalidResourceException ire) {
        OTPUtils.Log("Exception: Invalid calendar.cgi resource, unable to update paths.", 2);
       } // catch
       catch (java.lang.Exception e) {
        OTPUtils.Log("WebViewer settings update Exception: " + e.toString() + ", unable to update paths.", 2);
       } // catch
       catch (java.lang.Error e) {
        OTPUtils.Log("WebViewer settings update Error: " + e.toString() + ", unable to update paths.", 2);
       } // catch
       finally {
        rr.unlock();
       } // finally
      } // if (rr != null)
      else
       OTPUtils.Log("Lookup of calendar.cgi failed, no result target, unable to update paths.", 2);
     } // if (root.lookup(lookup, result))
     else
      OTPUtils.Log("Lookup of calendar.cgi failed, unable to update paths.", 2);
    } // try
    catch (ProtocolException pe) {
     OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of calendar.cgi failed, unable to update paths.", 2);
    }
   } // if (root != null)
   else
    OTPUtils.Log("No root resource on server! Lookup of calendar.cgi failed, unable to update paths.", 2);

   // Runs even after a failed lookup, which saves any single-attribute update made above.
   fJigsawServer.checkpoint();

   if (bInterpreterUpdated && bCommandUpdated)
    return true;

   return false;
 } // UpdateCalendarCGISettings(String cgiinterpreter, String cgicommandline1, String cgicommandline2)

 /**
  * Same update as UpdateCalendarCGISettings but aimed at the log CGI resource, with one
  * difference. An empty cgicommandline1 skips the command update entirely, so ("/usr/bin/perl",
  * "", "") sets the interpreter yet returns false because bCommandUpdated stays false.
  */
 public boolean UpdateLogCGISettings(String cgiinterpreter, String cgicommandline1, String cgicommandline2)
 {
   boolean              bInterpreterUpdated = false;
   boolean              bCommandUpdated = false;
   FramedResource       root = (FramedResource)fJigsawServer.getRoot();

   if (root != null) {
    try {
     LookupState lookup   = new LookupState("Dalbetec/OTPLog.cgi");
     LookupResult result  = new LookupResult(null);

     if(root.lookup(lookup, result)) {
      ResourceReference rr = result.getTarget();

      if (rr != null) {
       Resource                cal;
       Class                   calCGI;
       CgiFrame                calFrame;

       try {
        cal = rr.lock();
        calCGI = Class.forName("org.w3c.jigsaw.frames.CgiFrame");
        calFrame   = (CgiFrame)(Object)cal.getFrame(calCGI);

        if (calFrame != null) {
         int nIndex = calFrame.lookupAttribute("interpreter");

         if (nIndex >= 0) {
          calFrame.setValue(nIndex, cgiinterpreter);
          calFrame.markModified();
          cal.markModified();
          bInterpreterUpdated = true;
          OTPUtils.Log("Log interpreter setting updated.", 0);
         } // if (nIndex >= 0)
         else {
          String sErr = "Error: No Log CGIFrame interpreter attribute found, unable to update interpreter path.";
          OTPUtils.Log(sErr, 2);
         } // else

        // An empty first command line leaves the existing command attribute as it is.
        if (cgicommandline1.length() > 0) {
         nIndex = calFrame.lookupAttribute("command");

         if (nIndex >= 0) {
          String[] array = new String[2];

           array[0] = cgicommandline1;
           array[1] = cgicommandline2;

           calFrame.setValue(nIndex, array);
           calFrame.markModified();
           cal.markModified();
           bCommandUpdated = true;
           OTPUtils.Log("Log command setting updated.", 0);
         } // if (nIndex >= 0)
         else {
          String sErr = "Error: No Log CGIFrame command attribute found, unable to update command paths.";
          OTPUtils.Log(sErr, 2);
         } // else
        } // if (cgicommandline1.length() > 0)
        } // if (calFrame != null)
        else
         OTPUtils.Log("Error: No Log CGIFrame found for calendar.cgi, unable to update paths.", 2);
       } // try
       catch (InvalidResourceException ire) {
        OTPUtils.Log("Exception: Invalid OTPLog.cgi resource, unable to update paths.", 2);
       } // catch
       catch (java.lang.Exception e) {
        OTPUtils.Log("Log settings update Exception: " + e.toString() + ", unable to update paths.", 2);
       } // catch
       catch (java.lang.Error e) {
        OTPUtils.Log("Log settings update Error: " + e.toString() + ", unable to update paths.", 2);
       } // catch
       finally {
        rr.unlock();
       } // finally
      } // if (rr != null)
      else
       OTPUtils.Log("Lookup of OTPLog.cgi failed, no result target, unable to update paths.", 2);
     } // if (root.lookup(lookup, result))
     else
      OTPUtils.Log("Lookup of OTPLog.cgi failed, unable to update paths.", 2);
    } // try
    catch (ProtocolException pe) {
     OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of OTPLog.cgi failed, unable to update paths.", 2);
    }
   } // if (root != null)
   else
    OTPUtils.Log("No root resource on server! Lookup of OTPLog.cgi failed, unable to update paths.", 2);

   // Checkpoint is called even when nothing was changed or the command update was skipped.
   fJigsawServer.checkpoint();

   if (bInterpreterUpdated && bCommandUpdated)
    return true;

   return false;
 } // UpdateLogCGISettings(String cgiinterpreter, String cgicommandline1, String cgicommandline2)

  /**
   * Synchronized on this object, so reads see the last value written by SetLastRegCheck from any
   * thread.
   */
  public synchronized int GetLastRegCheck()
  {
   return fLastRegCheck;
  } // GetLastRegCheck()

  public synchronized void SetLastRegCheck(int nNewCheckTime)
  {
   fLastRegCheck = nNewCheckTime;
  } // SetLastRegCheck()

  /**
   * Properties.getProperty returns null when the key is absent, so callers may receive null before
   * a serial number has been stored.
   */
  public String GetSerialNumber()
  {
   synchronized(fServerProperties) {
    return fServerProperties.getProperty("serialnumber");
   }
  } // GetSerialNumber()

  public String GetAnnualCode()
  {
   synchronized(fServerProperties) {
    return fServerProperties.getProperty("regcode");
   }
  }

  public void SetAnnualCode(String newcode)
  {
   synchronized(fServerProperties) {
    fServerProperties.setProperty("regcode", newcode);
   }
  }

  /**
   * parseBoolean yields false for a missing key or any value other than "true", ignoring case.
   */
  public boolean GetDemoExtended()
  {
   synchronized(fServerProperties) {
    return Boolean.parseBoolean(fServerProperties.getProperty("dextend"));
   }
  } // GetDemoExtended()

  public void SetDemoExtended(boolean bExtended)
  {
   synchronized(fServerProperties) {
    fServerProperties.setProperty("dextend", Boolean.toString(bExtended));
   }
  } // SetDemoExtended()

  /**
   * Stores the value and sets the dirty flag under the same lock, so the two changes are seen
   * together.
   */
  public void StoreSerialNumber(String serialnumber)
  {
   synchronized(fServerProperties) {
    fServerProperties.put("serialnumber", serialnumber);
    fSettingsDirty = true;
   }
  } // StoreSerialNumber()

  /**
   * Returns true at once when the number matches the stored one, ignoring case. Otherwise a
   * positive GoodSerialNumber score registers it and may move the registration date. A failing
   * score can still trigger the one-time demo extension, and any other case returns false with
   * nothing changed.
   */
  public boolean SetSerialNumber(String serialnumber)
  {
   if (!serialnumber.equalsIgnoreCase(GetSerialNumber())) {
    int result = GoodSerialNumber(serialnumber);

    if (result > 0) {
     UpdateRegistration(serialnumber, result);

     if (AnnualFee()) {
      Date oldRegDate;
      long amountToAdd;
      long newDate2;
      long codeNumber;
      Calendar oldRegEnd;
      int nYears;
      // Read before StoreSerialNumber runs below, so this still holds the previous serial number.
      String oldSN = GetSerialNumber();
      Date regDate = new Date();

      if (GoodSerialNumber(oldSN) == 0) {
       if (!oldSN.equalsIgnoreCase("demo")) {
        // The earlier registration end is computed as oldRegDate plus nYears*365 days. If that end
        // is still ahead, regDate becomes now + (end - now), which equals the old end. For
        // example, one year registered 100 days ago gives an end 265 days ahead, and the new
        // period starts there.
        oldRegDate = GetRegDate();

        if (oldRegDate != null) {
         nYears = GetRegYears();

         // Carry over the time left on the old registration
         oldRegEnd = Calendar.getInstance();
         oldRegEnd.setTime(oldRegDate);
         oldRegEnd.add(Calendar.DATE, nYears * 365);
         amountToAdd = (long)(oldRegEnd.getTimeInMillis() - regDate.getTime());

         if (amountToAdd > 0) {
          newDate2 = regDate.getTime() + amountToAdd;

          regDate.setTime(newDate2);
         }
        }
       } // if (!oldSN.equalsIgnoreCase("demo"))
       else
        if (GetRegYears() > 0)
         regDate = GetRegDate();
       // The start date is then written with 1 as the second argument, and the annual code
       // currently in the properties is copied to the database.
       SetRegDate(regDate, 1);
       fDBAccess.SetAnnualCode(GetAnnualCode());
      } // if (GoodSerialNumber(oldSN) == 0)
      else {
       // Parses the sixth character of the old serial number as a hex digit. This requires oldSN
       // to have at least six characters and a valid hex digit there, otherwise substring or
       // parseLong throws out of this method.
       codeNumber = Long.parseLong(oldSN.substring(5, 6), 16);

       // Only when the 4 bit of that digit is set is the registration date reset to today and the
       // annual code copied to the database.
       if ((codeNumber & 4L) == 4L) {
        SetRegDate(regDate, 1);
        fDBAccess.SetAnnualCode(GetAnnualCode());
       }
      } // else
     }
     StoreSerialNumber(serialnumber);
     return true;
    } // if (result > 0)
    else
     if (m_bDemo && !m_bDemoExtra && serialnumber.equalsIgnoreCase("151515")) {
      // One-time demo extension code
      m_bDemo = false;
      // Setting the flag and persisting it through SetDemoExtended together keep this branch from
      // running again.
      m_bDemoExtra = true;
      SetDemoExtended(m_bDemoExtra);

      Calendar newReg = Calendar.getInstance();

      // The registration date is set to 15 days before now, with 0 as the second argument.
      newReg.add(Calendar.DATE, 0 - 15);
      SetRegDate(newReg.getTime(), 0);
      return true;
     }
    return false;
   }

   // An unchanged serial number counts as success without any side effects.
   return true;
  } // SetSerialNumber()

  /**
   * Accepts a new 11-character annual code only if its decoded date and year count fit the current
   * registration. The same code, ignoring case, returns true with no change.
   */
  public boolean UpdateAnnualCode(String newCode)
  {
   if (!newCode.equalsIgnoreCase(GetAnnualCode())) {
    if (newCode.length() != 11) return false;

    int nYears;
    Date regDate = GetRegDate();

    // Both the end date and the year count are decoded from the code itself by OTPUtils.
    long newDate = OTPUtils.DecodeRegistrationDate(newCode);

    nYears = OTPUtils.DecodeRegistrationAmount(newCode);

    if (regDate != null) {
     long oldDate = regDate.getTime();

     // The decoded date must lie strictly after the current registration date.
     if (newDate <= oldDate)
      return false;

     // The new code must extend the old registration by exactly nYears
     Calendar oldCal = Calendar.getInstance();

     oldCal.setTimeInMillis(oldDate);
     // The expected end is the old date plus 365 days per decoded year. For example, an old date
     // plus nYears 2 must land exactly 730 days later, down to the millisecond, or the code is
     // rejected.
     oldCal.add(Calendar.DATE, 365 * nYears);

     Calendar newCal = Calendar.getInstance();

     newCal.setTimeInMillis(newDate);

     if (!newCal.equals(oldCal))
      return false;

     // When the registration has expired, dateDiff counts whole days from the new end to now. If
     // the new end is already in the past, the period restarts from today; otherwise the decoded
     // end is kept.
     if (AnnualExpired()) {
      long dateDiff;
      Calendar curDate = Calendar.getInstance();

      dateDiff = curDate.getTimeInMillis() - newCal.getTimeInMillis();
      // Integer division truncates, so a gap shorter than a full day yields 0 and keeps the
      // decoded end date.
      dateDiff = dateDiff / 1000 / 60 / 60 / 24;

      if (dateDiff > 0L)
       SetRegDate(curDate.getTime(), nYears);
      else
       SetRegDate(newCal.getTime(), nYears);
     } // if (AnnualExpired())
     else
      SetRegDate(newCal.getTime(), nYears);
     // Copies whatever GetAnnualCode currently returns into the database after the registration
     // date has been updated.
     fDBAccess.SetAnnualCode(GetAnnualCode());
    } // if (regDate != null)
    else if ((newDate != 0) && (nYears != 0)) {
     Calendar newReg = Calendar.getInstance();

     newReg.setTimeInMillis(newDate);
     SetRegDate(newReg.getTime(), nYears);
     fDBAccess.SetAnnualCode(GetAnnualCode());
    } // else if
    else
     return false;
   } // if (!newCode.equalsIgnoreCase(...

   return true;
  } // UpdateAnnualCode(String newCode)
 }

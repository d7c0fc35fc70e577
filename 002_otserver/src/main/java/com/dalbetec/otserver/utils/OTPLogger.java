package com.dalbetec.otserver.utils;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import org.w3c.jigsaw.http.HTTPRuntimeException;
import org.w3c.jigsaw.http.httpd;
import org.w3c.util.ObservableProperties;

/**
  Transaction logger.
  <p>
  OTPLogger fills up a buffer and writes it to a log file
  named after the day of the week.
*/

// The day of the week is fixed at construction, so the log file does not change between days

public class OTPLogger {
    
    /**
     * Message types passed to log(); an unknown value is still logged, as "Error".
     */
    public static final int Info = 0;
    public static final int Warning = 1;
    public static final int Error = 2;
    public static final int EmailInfo = 10;
    public static final int EmailWarning = 11;
    public static final int EmailError = 12;

    /**
     * Levels compared against LogEmailInfo(); only NoEmailInfo suppresses EmailInfo messages.
     */
    public static final short FullEmailInfo = 2;  // send full details in email
    public static final short AbbrEmailInfo = 1;  // send abbreviated details
    public static final short NoEmailInfo = 0;    // send no details in email
    
    private byte[] msgbuf = null;
    
    /** The logging file. */
    protected RandomAccessFile log = null;

    /** The server. */
    protected httpd server = null;

    /** The configuration properties. */
    protected ObservableProperties props = null;

    /** The logs directory from the root directory. */
    protected String logdir = "logs";

    /** The size of the in-memory buffer used to buffer the logs. */
    protected int bufsize = 8192;

    /** The pointer to the next free byte in the buffer. */
    protected int bufptr = 0;

    /** The logs buffer. */
    protected byte[] buffer = null;

    /** The day of the week to associate with the logger. */
    protected String dow = "Sun";
    
    public OTPLogger()
    {
        String[] dows = {"Sun",
                         "Mon",
                         "Tue",
                         "Wed",
                         "Thu",
                         "Fri",
                         "Sat"};

        msgbuf = new byte[128];

        // Get current day of week

        Calendar today = Calendar.getInstance();
        // Calendar days run 1 (Sunday) to 7, so subtracting one indexes dows; Tuesday is 3, giving
        // "Tue".
        dow = dows[today.get(Calendar.DAY_OF_WEEK) - 1];
    }
    
    private String PrependDate( String msg )
    {
      Date dt = new Date();
      SimpleDateFormat sdf = new SimpleDateFormat();

      String result =
          new String( sdf.format( dt ) + "|" + msg + "\n" );
      
      return result;
    }

    
    /**
       * Apply a message to the logging file.
       * @param f The output file.
       * @param msg The message to output.
       */
      protected synchronized void output(RandomAccessFile f, String msg)
         throws IOException
      {
         // Each message gets a timestamp prefix and a trailing newline before it is written.
         msg = PrependDate( msg );
    	  
    	  int len = msg.getBytes().length;
      
          msgbuf = msg.getBytes();
          
          f.write(msgbuf, 0, len);
      }

      /**
       * Append a message to the logging buffer.
       * @param msg The message to append.
       */
      protected synchronized void appendLogBuffer(String msg)
         throws IOException
      {
    	  msg = PrependDate( msg );
    	  
    	  // Length is in bytes of the platform default charset, not chars, since that is what goes
    	  // into the buffer.
    	  int msglen = msg.getBytes().length;

         if ((bufptr + msglen) <= buffer.length) {
            // If it fits in the current buffer, copy it.

        	 byte[] temp = msg.getBytes();
        	 
            for (int i = 0; i < msglen; i ++) {
               buffer[bufptr ++] = temp[i];
            }
            
            return;
         
         }

         // Otherwise, sync the buffer up to the current pointer.

         sync();

         // A message that fits the buffer after sync but did not fit before is not written by this
         // method.
         if (msglen > buffer.length) {
            // Write right to disk

        	 byte[] huge = msg.getBytes();
        	 log.write(huge, 0, msglen);
        	 
            return;
         }
      }

      /**
       * Log a message in the log file.
       * The message is timestamped.
       * @param msg The message to log.
       */
      protected synchronized void logmsg(String msg) 
      {
         // Before initialize() or after shutdown(), log is null and messages are dropped silently.
         if (log == null) {
            // Logging disabled
            return;
         }

         try {
            if (buffer == null) {
               output(log, msg);
            } else {
               appendLogBuffer(msg);
            }

            // Sync the output.
         } catch (IOException e) {
        	 throw new HTTPRuntimeException(this, "logmsg", e.getMessage());
         }
         
         // Syncing after every message means the buffer never holds more than one message between
         // calls.
         sync();
         
      }

      /**
       * Log a message.
       * @param msg The message to log.
       */
      public void log(String msg, int type)
      {
	  boolean bLogIt = true;
	  String sType = "Error";
	  
	  // check to see if we want to log this message based on the message type
	  switch ( type )
	  {
	  case Info:
			// Info and Warning consult server settings; Error and EmailError are always logged.
			bLogIt = OTPServer.GetServer().LogInfo();
			sType = "Info";
		  break;

	  case Warning:
			bLogIt = OTPServer.GetServer().LogWarning();
			sType = "Warning";
		  break;

	  case Error:
			sType = "Error";
		  break;
		  
	  case EmailInfo:
		  	if ( OTPServer.GetServer().LogEmailInfo() == NoEmailInfo )
		  	{
				bLogIt = false;
		  	}
		  sType = "Info-Email";
		  break;
		  
	  case EmailWarning:
		  bLogIt = OTPServer.GetServer().LogEmailWarning();
		  sType = "Warning-Email";
		  break;
		  
	  case EmailError:
		  sType = "Error-Email";
		  break;
	  }

	  // Carriage returns become <br/> so one message stays on one line of the log.
	  if ( bLogIt )
	  {
	      // perform some message filtering to make the log file more readable
	      
	      String strippedmsg =
	          OTPUtils.ReplaceToken( msg, "\r", "<br/>" );
	      
	      String newMsg =
	          sType + "|" + strippedmsg;
	      
       	  logmsg(newMsg);
	  }
      }

      /**
       * Grab the filename.
       * @param def the default filename.
       */
      protected String getFilename( String def ) {
      File root_dir = server.getRootDirectory();
      File flogdir = new File(root_dir, logdir);
      return new File(flogdir, def).getAbsolutePath();
      }

      /**
       * Opens the log file.
       * @param deleteExisting Whether to delete an existing log file first.
       */
      protected void openLogFile(boolean deleteExisting) 
      {
     
        // With seven names, the same file is reused each week on the same weekday.
        String logname = getFilename("OTPLog" + dow + ".txt");

        try {

            if(deleteExisting)
            {
                File dFile = new File(logname);
                dFile.delete();
            }

            // The new file is opened before the old one is closed, so on failure the previous
            // handle stays in place.
            RandomAccessFile old = log;
            log = new RandomAccessFile(logname, "rw");

            // Make sure we append to old files
            log.seek(log.length());

            if (old != null) {
               old.close();
            }

         } catch (IOException e) {
        	 throw new HTTPRuntimeException(this.getClass().getName(), "openLogFile", "unable to open " + logname);
         }
      }

      /**
       * Synchronize the content of the buffer with the file system.
       */
      public synchronized void sync() {
    	  try {
	      if ((buffer != null) && (bufptr > 0)) {
	        log.write(buffer, 0, bufptr);
	        bufptr = 0;
	      }
    	  }
    	  	catch (IOException ex) {
    		server.errlog(this.getClass().getName() + ": "
    	     		  + "IO exception in method sync "
    	     		  + "\"" + ex.getMessage() + "\"."
    	     		  );
           }
      }

      /**
       * Shutdown the logging system.
       * Should be performed when the server is also shutting down.
       */

      public synchronized void shutdown() {
    	  try {
	      	sync();
	      	log.close();
	      	log = null;
    	  }
    	  	catch (IOException ex) {
    		server.errlog(this.getClass().getName() + ": "
    	     		  + "IO exception in method shutdown "
    	     		  + "\"" + ex.getMessage() + "\"."
    	     		  );
           }
      }

      /**
       * Initialize the file logger using an HTTPD server instance.
       * @param server The HTTPD server instance.
       */
      public void initialize(httpd server, boolean deleteExisting) 
      {
    	  
        this.server = server;
        openLogFile(deleteExisting);
        // The buffer is allocated after opening, so any messages before this point go straight to
        // output().
        buffer = new byte[bufsize];
      }
      
      /**
       * gets the last 'n' chars of the log
       * @param numchars
       * @return the end of the log, or null if it could not be read
       */
      
      public String GetLog( int numchars ) {
    	  
 	     String result = null;
 	     byte[] readbuf = (byte[]) null;
 	     
    	  try 
    	  {
    	      // first, spew whatever's in the log buffer
    	      
    	      sync();
    	      
    	      // determine how long the log is
    	      
    	      long loglen = log.length();
    	      
    	      // is the user asking for the whole darn thing?
    	      
    	      if ( numchars > loglen ) numchars = (int)loglen;  // downcasting here!
    	      
    	      // allocate a buffer for reading
    	      
    	      readbuf = new byte[numchars];

    	      // go to the point in the file where we can read the number of chars requested
    	      
    	      log.seek( loglen - numchars );
    	      
    	      // read 'em
    	      
    	      log.read( readbuf, 0, numchars );
    	     
    	      // reset the file pointer back to the end, where it should be
    	      
    	      log.seek( loglen );
    	      
    	      // Decoded with the default charset; a cut through a multibyte character yields a
    	      // replacement char.
    	      result = new String( readbuf ); 
    	  }
    	  catch (IOException ex) {
  		System.out.println( this.getClass().getName() + ": "
  	     		  + "IO exception in method GetLog "
  	     		  + "\"" + ex.getMessage() + "\"."
  	     		  );
         }
    	  
    	  return result;
      }
      
}

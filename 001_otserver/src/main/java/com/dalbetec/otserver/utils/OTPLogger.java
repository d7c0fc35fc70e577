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
 * Writes one log file per weekday under the server root's log directory. After initialize, lines
 * are held in a memory buffer; before that they are written straight to the file.
 */
public class OTPLogger 
{
    public static final int Info = 0;
    public static final int Warning = 1;
    public static final int Error = 2;
    public static final int EmailInfo = 10;
    public static final int EmailWarning = 11;
    public static final int EmailError = 12;
    
	public static final short FullEmailInfo = 2;
	public static final short AbbrEmailInfo = 1;
	public static final short NoEmailInfo = 0;
    
    private byte[] msgbuf = null;

	/**
	* The log file output stream.
	*/

	protected RandomAccessFile log = null;

	/**
	* The server.
	*/

	protected httpd server = null;

	/**
	* Keyed properties.
	*/

	protected ObservableProperties props = null;

	/**
	* The directory where to put log files. Must be specified relative
	* to the server's root.
	*/

	protected String logdir = "logs";

	/**
	* A buffer of pending logmsgs so we don't beat the shit outta the disk.
	*/

	protected int bufsize = 8192;
	protected int bufptr = 0;
	protected byte[] buffer = null;
	protected String dow = "Sun";
	
	public OTPLogger()
	{
	    String[]  dows = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
	    
	    msgbuf = new byte[128];
	    Calendar today = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
	    // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 indexes dows. It is read once here,
	    // so the file name stays fixed for this logger's lifetime.
	    dow = dows[today.get(Calendar.DAY_OF_WEEK) - 1];
	}
	
	private String PrependDate( String msg ) 
	{	  
	    Date dt = new Date();
	    SimpleDateFormat sdf = new SimpleDateFormat();
	    sdf.setTimeZone(OTPServer.GetServer().GetTimeZone());
	    
	    // Each line becomes "date|msg" plus a newline. Through log() this reads "date|Info|text".
	    return new String( sdf.format(dt) + "|" + msg + "\n" );
    }

	/**
	* Output a buffer.
	*/

	protected synchronized void output(RandomAccessFile f, String msg)
		throws IOException 
	{
		msg = PrependDate(msg);
		
		// Encodes with the platform default charset.
		msgbuf = msg.getBytes();
		
		int len = msgbuf.length;
		
		f.write(msgbuf, 0, len);
	}

	/**
	* Append to the log buffer.
	*/

	protected synchronized void appendLogBuffer(String msg)
		throws IOException 
	{
		msg = PrependDate(msg);
		byte[] temp = msg.getBytes();
		int msglen = temp.length;
		
	    // A message is buffered only if it fits whole. For example, with bufptr 8000 a 200-byte
	    // message exceeds 8192 and takes the flush path.
	    if( bufptr + msglen <= buffer.length )
	    {
		    for (int i = 0; i < msglen; i++) 
		    {
				buffer[bufptr] = temp[i];
				bufptr++;
			}
			return;
	    }
		//This buffer is full
		sync();
		// A message larger than the whole buffer is written directly after the flush, so it still
		// lands after earlier buffered lines.
		if( msglen > buffer.length)  //this is just too big to store
		{
			log.write(temp, 0, msglen);
			return;
		}
		    
	}

	/**
	* Log a message.
	*/

	protected synchronized void logmsg(String msg) 
	{
		if (log != null) 
		{
			try 
			{
				// buffer is null until initialize runs, so early messages go straight to the file.
				if (buffer == null) 
					output(log, msg);	//write msg to the file
				else
					appendLogBuffer(msg);	//write msg to the file buffer
			} catch (IOException e) {
				throw new HTTPRuntimeException(this, "logmsg", e.getMessage());
			}

			//force a write on every message, this slows it down a smidgen but it keeps
			// the log data moving, we want
			// as much info as possible in the event of a crash
			sync();
		}
	}
	
	public void log(String msg, int type)
	{	
		boolean bLogIt = true;
		String sType = "Error";
		// An unknown type falls through with bLogIt true and label "Error", so it is always
		// logged.
		switch(type)
		{
			case Info:
				bLogIt = OTPServer.GetServer().LogInfo();
				sType = "Info";
				break;
			case Warning:
				bLogIt = OTPServer.GetServer().LogWarning();
				sType = "Warning";
				break;
			case Error:
				sType = "Error";	//always log errors
				break;					
			case EmailInfo:
				// Email info uses a short level; any level other than NoEmailInfo logs it.
				if (OTPServer.GetServer().LogEmailInfo() == NoEmailInfo)
					bLogIt=false;
				sType = "Info-Email";
				break;
			case EmailWarning:
				bLogIt = OTPServer.GetServer().LogEmailWarning();
				sType = "Warning-Email";
				break;
			case EmailError:
				sType = "Error-Email";	//always log errors
				break;					
		}
		
		if (bLogIt)
		{
			// Carriage returns become "<br/>"; newlines are left as they are.
			String strippedmsg = OTPUtils.ReplaceToken(msg,  "\r",  "<br/>");
			logmsg(sType + "|" + strippedmsg);
		}
	}

	protected String getFilename(String def) 
	{
		File root_dir = server.getRootDirectory();
		File flogdir = new File(root_dir, logdir);
		return (new File(flogdir, def)).getAbsolutePath();
	}

	protected void openLogFile(boolean deleteExisting)
	{
		// For example "OTPLogSun.txt". The same name comes back each week, so without
		// deleteExisting that week's file keeps growing.
		String logname = getFilename("OTPLog" + dow + ".txt");

		try 
		{
			if (deleteExisting)
			{
				File dFile = new File(logname);
				dFile.delete();
			}
			
			// The new file is opened before the old one is closed. If the open throws, log still
			// points at the old file.
			RandomAccessFile old = log;
			log = new RandomAccessFile(logname, "rw");
			// Moves to the end so writes append to existing content.
			log.seek( log.length() );
			if (old != null)
				old.close();
		} 
		catch (IOException e) 
		{
			throw new HTTPRuntimeException(getClass().getName(),
			   "openLogFile", "unable to open " + logname);
		}

	}

	public synchronized void sync() 
	{
		try 
		{
			if( buffer != null && bufptr > 0 )
			{
				log.write(buffer, 0, bufptr);
				bufptr = 0;
			}
		} 
		catch( IOException ex ) 
		{
			server.errlog("" + getClass().getName() + ": " + "IO exception in method sync \"" + ex.getMessage() + "\".");
		}
	}

	public synchronized void shutdown() 
	{
		try 
		{
			sync();
			log.close();
			log = null;	//closed the file OK
		} 
		catch( IOException ex ) 
		{
			server.errlog("" + getClass().getName() + ": " + "IO exception in method shutdown \"" + ex.getMessage() + "\".");
		}
	}
    
	
	public void initialize(httpd server, boolean deleteExisting)
	{
		
		this.server = server;
		openLogFile(deleteExisting);
        // The buffer is created only after the file opened without throwing.
        buffer = new byte[bufsize];

	}
	
	public String GetLog( int numchars )
	{
		sync();	//have to sync because we're gonna read the file now 
		String result = null;
		byte[] readbuf = null;

		try
		{
			long loglen = log.length();
			
			// Clamps to the file size. For example, 5000 requested from a 1200-byte file returns
			// all 1200.
			if( numchars > loglen )
				numchars = (int)loglen;	//shorten to max contents
			
			readbuf = new byte[numchars];
			log.seek( loglen - numchars );
			log.read(readbuf, 0, numchars );
			
			//reset to append 
			log.seek(loglen);
			result = new String(readbuf);
		}
		catch( IOException ex ) 
		{
			// On failure the method returns null.
			System.out.println( "" + getClass().getName() + ": " + "IO exception in method GetLog \"" + ex.getMessage() + "\"." );
		}

		return result;
	}
	

}

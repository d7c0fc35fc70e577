/*
 * Runs the server's BackupDB on a separate thread with the file name and fromWhere value given at
 * construction; any exception ends the thread without being reported.
 */
package com.dalbetec.otserver.threads.admin;

import com.dalbetec.otserver.OTPServer;

public class OTPBackupHandler extends Thread
{
	OTPServer fServer;
	String fBackupFile;
	int nFromWhere;
	
	public OTPBackupHandler(OTPServer serv,String filename,int fromWhere)
	{
		fServer = serv;
		fBackupFile = filename;
		nFromWhere = fromWhere;
	}
	
	public void run()
	{
		try
		{
			fServer.BackupDB(fBackupFile,nFromWhere);
		} catch (Exception e){}
	}
}

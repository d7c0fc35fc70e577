/*
 * Runs a single database backup off the caller's thread: run() hands the stored file name and
 * origin value to the server's BackupDB.
 */
package com.dalbetec.otserver.threads;

import com.dalbetec.otserver.OTPServer;

public class OTPBackupHandler extends Thread {
	OTPServer	fServer;
	String		fBackupFile;
	int nFromWhere;

	public OTPBackupHandler(OTPServer serv, String filename, int fromWhere)
	{
		fServer = serv;
		fBackupFile = filename;
		nFromWhere = fromWhere;
	}

	public void run()
	{
		try
		{
			fServer.BackupDB(fBackupFile, nFromWhere);
		}
		catch(Exception e)
		{
		}
	}

}

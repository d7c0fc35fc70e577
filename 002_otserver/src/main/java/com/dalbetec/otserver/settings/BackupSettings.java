/*
 * Holds backup schedule values passed in at construction: a start hour, an interval and a target
 * directory. Only the directory can be replaced afterwards, through SetBackupDirectory.
 */
package com.dalbetec.otserver.settings;

public class BackupSettings {
	int		fBackupStartHour;
	int		fBackupInterval;
	String	fBackupDirectory;
	
	public BackupSettings(int backupStartHour, int backupInterval, String backupDirectory) {
		fBackupStartHour = backupStartHour;
		fBackupInterval = backupInterval;
		fBackupDirectory = backupDirectory;
	}
	
	public int GetBackupStartHour() {
		return fBackupStartHour;
	}
	
	public String GetBackupDirectory() {
		return fBackupDirectory;
	}
	
	public void SetBackupDirectory(String newDir) {
		fBackupDirectory = newDir;
	}
	
	public int GetBackupInterval() {
		return fBackupInterval;
	}
}

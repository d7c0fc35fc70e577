/*
 * Pairs a user name with a numeric id; two users are equal only when both values match, and the
 * default constructor uses "" and 0.
 */
package com.dalbetec.otserver.db.support;

public class PalmSyncUser
{
	private String					m_userName;
	private int							m_userID;
	
	public PalmSyncUser() { 
		m_userName = ""; 
		m_userID = 0; 
	}
	
	public PalmSyncUser( String userName, int nID ) { 
		m_userName = userName;
		m_userID = nID;
	}
	
	public void SetUserName( String name ){ m_userName = name; }
	public String GetUserName(){ return m_userName; }

	public void SetUserID( int nID ){ m_userID = nID; }	
	public int GetUserID(){ return m_userID; }
	
	/**
	 * Throws NullPointerException if this user's name is null.
	 */
	public boolean equals(Object other){
		if( (other == null) || !(other instanceof PalmSyncUser) ){ return false; }
		
		if(m_userName.equals(((PalmSyncUser)other).GetUserName()) &&
				(m_userID == ((PalmSyncUser)other).GetUserID()) ){
			return true;
			}

			return false;
	}
}

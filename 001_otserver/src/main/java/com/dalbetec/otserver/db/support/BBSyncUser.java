package com.dalbetec.otserver.db.support;

/**
 * Represents a user name paired with the user's BB ID.
 */
public class BBSyncUser
{

	private String m_userName;
	private String m_userID;

	/**
	 * Instantiates new BBSyncUser
	 */
	public BBSyncUser()
	{
		// Empty strings rather than null, so equals works on an object built with this
		// constructor.
		m_userName = "";
		m_userID = "";
	}

	/**
	 * Instantiates new BBSyncUser
	 * 
	 * @param userName
	 *            name of the user
	 * @param bbUserID
	 *            the user's BB ID
	 */
	public BBSyncUser(String userName, String bbUserID)
	{
		m_userName = userName;
		m_userID = bbUserID;
	}

	/**
	 * Set the user's name. - m_userName
	 * 
	 * @param name the name
	 */
	public void SetUserName(String name)
	{
		m_userName = name;
	}
	
	/**
	 * Get the user's name. - m_userName
	 * 
	 * @return the name
	 */
	public String GetUserName()
	{
		return (m_userName);
	}

	/**
	 * Set the BB user ID. - m_userID
	 * 
	 * @param bbUserID the user id
	 */
	public void SetBBUserID(String bbUserID)
	{
		m_userID = bbUserID;
	}

	/**
	 * Get the user's BB ID. - m_userID
	 * 
	 * @return the user id
	 */
	public String GetBBUserID()
	{
		return (m_userID);
	}

	/**
	 * Return true if the parameter has the same name and the same userID as
	 * this object - otherwise false
	 * 
	 * @return true or false - see above
	 */
	public boolean equals(Object other)
	{

		if (other == null || !(other instanceof BBSyncUser))
			return (false);

		// Both fields must be non-null here, or this throws NullPointerException; the two-argument
		// constructor and the setters accept null.
		if (m_userName.equals(((BBSyncUser) other).GetUserName())
			&& (m_userID.equals(((BBSyncUser) other).GetBBUserID()))) 
		{
				return (true);
		}
		else
		{
			return (false);
		}
	}

	/**
	 * Return a hash code consistent with equals - based on the name and userID
	 * 
	 * @return the hash code
	 */
	public int hashCode()
	{
		int result = (m_userName == null) ? 0 : m_userName.hashCode();
		return (31 * result + ((m_userID == null) ? 0 : m_userID.hashCode()));
	}
}

/*
 * Orders id/name entries by a "Last, First" key, falling back to the first name alone when the
 * last name is empty.
 */
package com.dalbetec.otserver.db.support;

public class IDNameElement implements Comparable
{
	public String m_id;
	
	public String m_Firstname;
	public String m_Lastname;
    
	public boolean m_bPrivate;


	public int compareTo( Object otherObject ) throws ClassCastException
	{
			// Accepts the other object only when this object is an instance of its class, and
			// throws ClassCastException otherwise.
			Class classType = otherObject.getClass();
			if ( classType.isInstance( this ) )
			{
				IDNameElement otherElement = (IDNameElement) otherObject;
				return compareTo(otherElement);
			}
			else
			{
				throw new ClassCastException("Cannot compare an IDNameElement to a non-IDNameElement");
			}
	}
	
	
	public int compareTo(IDNameElement otherElement)
	{
		// The ordering is case-sensitive, so "Ng, Al" sorts before "Zed"; both names must be
		// non-null.
		String fullname = m_Lastname + (m_Lastname.length() > 0 ? ", " : "") + m_Firstname;
		String otherFullname = otherElement.m_Lastname + (otherElement.m_Lastname.length() > 0 ? ", " : "") + otherElement.m_Firstname;
		
		return fullname.compareTo(otherFullname);
	}
}

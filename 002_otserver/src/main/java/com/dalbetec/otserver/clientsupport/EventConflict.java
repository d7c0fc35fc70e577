/*
 * Records one clashing occurrence of an event, together with either the users who conflict or a
 * single conflicting contact. The constructor used decides which of the two is set and leaves the
 * other null, so a caller can tell the two kinds apart by testing for null.
 */
package com.dalbetec.otserver.clientsupport;

import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;

import java.util.Vector;

public class EventConflict 
{
	private EventOccurance m_occurance;
	private Vector<OTPUser> m_namesInConflict;
	private OTPContact m_contactInConflict;
	private OTPEvent m_event;
	
	public EventConflict( EventOccurance occurance, Vector<OTPUser> namesInConflict, OTPEvent event )
	{
		// The occurrence is copied, so later changes to the caller's object do not reach this
		// record.
		m_occurance = new EventOccurance(occurance);
		m_namesInConflict = namesInConflict;
		m_event = event;
		m_contactInConflict = null;
	}
	
	public EventConflict( EventOccurance occurance, OTPContact contactInConflict, OTPEvent event )
	{
		m_occurance = new EventOccurance(occurance);
		m_contactInConflict = contactInConflict;
		m_event = event;
		m_namesInConflict = null;
	}
	
	public EventOccurance GetOccurance()
	{
		return m_occurance;
	}
	
	public Vector<OTPUser> GetNamesInConflict()
	{
		return m_namesInConflict;
	}
	
	public OTPContact GetContactInConflict()
	{
		return m_contactInConflict;
	}
	
	public OTPEvent GetEvent()
	{
		return m_event;
	}
}

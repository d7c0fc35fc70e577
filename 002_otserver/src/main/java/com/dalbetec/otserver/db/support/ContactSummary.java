/*
 * Pairs a contact's id with its integer revision as plain data.
 */
package com.dalbetec.otserver.db.support;

public class ContactSummary 
{
	public int		m_revision;
	public String	m_id;
}

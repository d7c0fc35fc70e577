/*
 * Adds two flags to the paging list handler: whether the held list came from a find and whether
 * transfer is allowed. Both start false until set.
 */
package com.dalbetec.otserver.webclient.utils;

public class ContactListHandler extends
		ValueListHandler {
	/* ---------- Member variables -------*/
	protected boolean m_bFind;
	protected boolean m_bCanTransfer;
	
	public void SetFoundList(boolean bFind)
	{
		m_bFind = bFind;
	}
	public boolean IsFoundList()
	{
		return m_bFind;
	}
	
	public void SetCanTransfer(boolean bCanTransfer)
	{
		m_bCanTransfer = bCanTransfer;
	}
	public boolean CanTransfer()
	{
		return m_bCanTransfer;
	}
		
}

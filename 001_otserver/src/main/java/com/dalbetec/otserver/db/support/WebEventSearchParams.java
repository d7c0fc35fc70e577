package com.dalbetec.otserver.db.support;

/**
 * The Class WebEventSearchParams.
 */
public class WebEventSearchParams
{
	
	/** The m_first starting time. */
	public long m_firstStartingTime;
	
	/** The m_starting time. */
	public long m_startingTime;
	
	/** The m_ending time. */
	public long m_endingTime;
	
	/** The m_not before. */
	public long m_notBefore;
	
	/** The m_not after. */
	public long m_notAfter;
	
	/** The keyword id. */
	public int keywordID;
	
	/** The label id. */
	public int labelID;
}

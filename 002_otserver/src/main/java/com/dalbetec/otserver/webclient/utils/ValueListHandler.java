package com.dalbetec.otserver.webclient.utils;

import com.dalbetec.otserver.utils.IteratorException;

import java.util.Collection;
import java.util.List;

/***************************************************************************
 * ValueListHandler
 ***************************************************************************/
public class ValueListHandler {

	/*	Member variables	*/
	protected List<Object> m_list;
	/**
	 * The window is the half-open range [m_startIndex, m_endIndex) of m_list. Both are 0 until the
	 * first page is fetched.
	 */
	protected int m_startIndex;
	protected int m_endIndex;


	/**
	 *	Constructor
	 */
	public ValueListHandler() {
		resetIndex();
	}	

	/**
	 * setList
	 *	
	 * @param list list of objects
	 * @throws IteratorException on error
	 */
	public void setList ( List<Object> list ) throws IteratorException {
		// Replacing the list always rewinds the window, so the next getNextElements returns the
		// first page.
		m_list = list;
		resetIndex();
	}	

	/**
	 * getList
	 *
	 * @return collection containing objects
	 */
	public Collection<Object> getList () {
		return m_list;
	}	
	
	public boolean hasList()
	{

		if ( m_list != null )
			return true;
		return false;
	}
		
		
	/**
	 * getSize
	 *
	 * @return size of list
	 * @throws IteratorException on error
	 */
	public int getSize () throws IteratorException
	{
		int size = 0;

		// A list that was never set counts as size 0.
		if(m_list != null) {
			size = m_list.size();
		}
		return size;
	}

	/**
	 * hasPrevious
	 *
	 * @return true if the list has previous
	 */
	public boolean hasPrevious () {

		if ( m_startIndex > 0 )
			return true;
		return false;
	}

	/**
	 * hasNext
	 *
	 * @return true if the list has next
	 * @throws IteratorException on error
	 */
	public boolean hasNext () throws IteratorException {

		if ( m_list != null ) {
			if ( m_endIndex < m_list.size() )
				return true;
			return false;
		} else {
			return false;
		}
	}

	/**
	 * getCurrentElements
	 *
	 * @return list of elements
	 * @throws IteratorException on error
	 */
	public List<Object> getCurrentElements () throws IteratorException {

		List<Object> subList = null;

		if ( m_list != null ) {
			// An empty window gives null, not an empty list. This happens before the first
			// getNextElements and after resetIndex.
			if(m_startIndex != m_endIndex)
				subList = m_list.subList( m_startIndex, m_endIndex);
		}
		return subList;
	}

	/**
	 * getPreviousElements
	 *
	 * @param pageSize number of elements to get
	 * @return list of elements
	 * @throws IteratorException on error
	 */
	public List<Object> getPreviousElements ( int pageSize ) throws IteratorException {
		
		List<Object> subList = null;
		

		if ( m_list != null ) {
		
			if ( m_startIndex > 0 ) {
			
				// Steps back one page from the current start, clamped at 0, so the first page is
				// always a full page from index 0.
				m_startIndex = m_startIndex - pageSize;
				
				if ( m_startIndex < 0 )
					m_startIndex = 0;
				
				// The end is capped at the list size. With a list of 30, a page size of 50 and
				// a start of 0, the end becomes 30.
				m_endIndex = m_startIndex + pageSize;
				
				if ( m_endIndex > m_list.size() )
					m_endIndex = m_list.size();
				
				subList = m_list.subList(m_startIndex, m_endIndex);
				
			}
		}
		
		return subList;
		
	}
	
	/**
	 * getNextElements
	 *
	 * @param pageSize number of elements to get
	 * @return list containing the elements
	 * @throws IteratorException on error
	 */
	public List<Object> getNextElements ( int pageSize ) throws IteratorException {
		
		List<Object> subList = null;
		
		if ( m_list != null ) {
		
			// Returns null, and leaves the indexes as they were, once the end of the list is
			// reached.
			if ( m_endIndex < m_list.size() ) {
			
				// The new page starts where the last one ended. With 120 items and a page size of
				// 50, the pages are 0-50, 50-100 and 100-120.
				m_startIndex = m_endIndex;
				m_endIndex = m_startIndex + pageSize;
	
				if ( m_endIndex > m_list.size() ) {
					m_endIndex = m_list.size();
				} 
				
				subList = m_list.subList(m_startIndex, m_endIndex);
				
			}
		}
		
		return subList;
		
	}
	
	/**
	 *	resetIndex
	 */
	public void resetIndex () {
		m_startIndex = 0;
		m_endIndex = 0;
	}
	


	
}

package com.dalbetec.otserver.web.client.utils;

import java.util.Collection;
import java.util.List;

/**
 * <p>Title: ValueListHandler</p>
 *
 * <p>Description: this class manages a collection of objects (generally contacts)
 * calculated in response to a client request. It handles creating the object set
 * and the basic methods for iteration within the set.
 * </p>
 */
public class ValueListHandler 
{
  protected List<Object> m_list;
  protected int m_startIndex;
  protected int m_endIndex;

  public ValueListHandler()
  {
    this.resetIndex();
  }

  /**
   * Replacing the list always rewinds the window to 0..0, so the first getNextElements call
   * returns the first page.
   */
  public void setList(List<Object> list) throws IteratorException
  {
    m_list = list;
    this.resetIndex();
  }

  public Collection<Object> getList()
  {
    return m_list;
  }
  /**
   * A handler with no list reports size 0, no next and no previous, and every page getter returns
   * null.
   */
  public boolean hasList()
  {
    if (m_list != null)
      return true;
    else
      return false;
  }

  public int getSize() throws IteratorException
  {
    int size = 0;

    if (m_list != null)
      size = m_list.size();

    return size;
  }

  public boolean hasPrevious()
  {
    if (m_startIndex > 0)
      return true;
    else
      return false;
  }

  public boolean hasNext() throws IteratorException
  {
    if (m_list != null) {
      if (m_endIndex < m_list.size())
        return true;
      else
        return false;
    } else
      return false;
  }

  /**
   * Returns null rather than an empty list when the window is empty, as it is right after setList
   * or resetIndex.
   */
  public List<Object> getCurrentElements() throws IteratorException
  {
    List<Object> l = null;

    if (m_list != null) {
      if (m_startIndex != m_endIndex)
        l = m_list.subList(m_startIndex, m_endIndex);
    }

    return l;
  }

  /**
   * The window is rebuilt as numElements wide from the new start, so with start 20, size 50 the
   * result is 0..50; end is clamped to the list size.
   */
  public List<Object> getPreviousElements(int numElements) throws IteratorException
  {
    List<Object> l = null;

    if (m_list != null) {
      if (m_startIndex > 0) {
        // Example: start 30, numElements 50 gives -20, clamped to 0 below.
        m_startIndex -= numElements;

        if (m_startIndex < 0)
          m_startIndex = 0;

        m_endIndex = m_startIndex + numElements;
        if (m_endIndex > m_list.size())
          m_endIndex = m_list.size();
        l = m_list.subList(m_startIndex, m_endIndex);
      }
    }

    return l;
  }

  /**
   * Steps the window forward by up to numElements. Example: 120 contacts in pages of 50 give
   * 0..50, 50..100, then 100..120, after which null is returned.
   */
  public List<Object> getNextElements(int numElements) throws IteratorException
  {
    List<Object> l = null;

    if (m_list != null) {
      if (m_endIndex < m_list.size()) {
        m_startIndex = m_endIndex;
        m_endIndex += numElements;

        // Clamp so subList never reads past the end of the list on the last, short page.
        if (m_endIndex > m_list.size())
          m_endIndex = m_list.size();

        l = m_list.subList(m_startIndex, m_endIndex);
      }
    }

    return l;
  }

  public void resetIndex()
  {
    m_startIndex = 0;
    m_endIndex = 0;
  }
}

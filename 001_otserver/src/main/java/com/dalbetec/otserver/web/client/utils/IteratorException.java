package com.dalbetec.otserver.web.client.utils;

/**
 * <p>Title: IteratorException</p>
 *
 * <p>Description: Exception thrown if an iterator raises an exception </p>
 *
 */
public class IteratorException extends Exception 
{
  /**
   * Fixed serial id so the serialized form stays stable.
   */
  private static final long serialVersionUID = 1L;

  public IteratorException()
  {
    super();
  }

  public IteratorException(String msg)
  {
    super(msg);
  }
}

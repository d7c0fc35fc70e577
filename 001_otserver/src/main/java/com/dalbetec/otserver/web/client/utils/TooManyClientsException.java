package com.dalbetec.otserver.web.client.utils;

/**
 * <p>Title: TooManyClientsException</p>
 *
 * <p>Description: Exception thrown if we have too many clients
 * </p>
 *
 */
public class TooManyClientsException extends Exception 
{
  /**
   * Fixed serial id so the serialized form stays stable.
   */
  private static final long serialVersionUID = 1L;

  public TooManyClientsException()
  {
    super();
  }

  public TooManyClientsException(String msg)
  {
    super(msg);
  }

}

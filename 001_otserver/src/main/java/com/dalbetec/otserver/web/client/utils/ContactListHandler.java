package com.dalbetec.otserver.web.client.utils;

/**
 * <p>Title: ContactListHandler</p>
 *
 * <p>Description: an extend value list handler that also holds flags for
 * client contact list usage
 * </p>
 *
 */
public class ContactListHandler extends ValueListHandler
{
  /**
   * Both flags start false and are kept only for the client's benefit; setList in the base class
   * does not reset them.
   */
  protected boolean m_bFind;      // list is result of find
  protected boolean m_bCanTransfer;   // client can transfer contacts if true

  public ContactListHandler()
  {

  }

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

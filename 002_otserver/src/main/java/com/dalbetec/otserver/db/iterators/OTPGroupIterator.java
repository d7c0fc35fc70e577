package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

/**
 * Enumerates the group records stored in the users table.
 */
public class OTPGroupIterator implements Enumeration
{
  /*----------------------------------------------------------------------------
	| OTPGroupIterator::OTPGroupIterator [Constructor]
  | Selects the group rows from the database
  |---------------------------------------------------------------------------*/
  public OTPGroupIterator(OTPLocalDB localdb, boolean orderNames, boolean bIncludeDeleted, boolean bUseOldDBFormat) throws Exception
  {
  	String	selectStatement;
    // Default is a single space so the concatenation stays valid when no filter is added.
    String includeWhat = " ";
    String selectWhat;
    
    if (!bIncludeDeleted)
      includeWhat = " and visible = 1";
    
    if (bUseOldDBFormat)
    	selectWhat = "objxmldata";
    else
    	selectWhat = "name, serverName, id";
    
    if(orderNames)
    {
      // Despite the parameter name, ordering is by id, not by name.
      selectStatement = "select " + selectWhat + " from " + OTPUser.GetOTPUserTableName() +
                             " where userType = 'Group'" + includeWhat + " ORDER BY id ";
    }
    else
    {
      selectStatement = "select " + selectWhat + " from " + OTPUser.GetOTPUserTableName() +
                        " where userType = 'Group'" + includeWhat;
    }
    MakeResultSet(localdb, selectStatement);
  }
  
  private void MakeResultSet(OTPLocalDB localdb, String selectStatement) throws Exception
  {
  	if (localdb.m_dbConnection != null)
  	{
  		try
  		{
  			m_statement = localdb.m_dbConnection.createStatement();
  			if (m_statement.execute(selectStatement))
  				m_resultset = m_statement.getResultSet();
  			else
  				OTPUtils.Log("Group Iterator select statement failed", 2);
  		}
      catch (Exception ex)
      {
      	ex.printStackTrace();
      	throw ex;
      }
  	}
  }
  
  /*----------------------------------------------------------------------------
 	| OTPGroupIterator::hasMoreElements
  | Moves to the next row of the result set and returns false when no more
  | groups remain
  |---------------------------------------------------------------------------*/
  public boolean hasMoreElements()
  {
     boolean result = false;
     
     try
     {
       // Advances the cursor each call; errors and a null result set both read as no more groups.
       result = m_resultset.next();
     }
     catch(Exception e) {}
     
     return result;
  }

  /*----------------------------------------------------------------------------
  | OTPGroupIterator::nextElement
  | Loads the group of the current row from the database, or returns null
  | if it cannot be loaded
  |---------------------------------------------------------------------------*/
  public Object nextElement()
  {
    OTPUser result = null;
    
    try 
    { 
      // Needs the non-old format, where column 1 is name and column 2 is serverName; the user is
      // then looked up by those two values.
      result = new OTPUser(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(m_resultset,2)));
      result.ReadFromDB();
      if (!result.InDB())
        result = null;
    }
    catch(Exception ex)
    {
      result = null;
    }
    return result;
  }

  public Object nextOldElement()
  {
    OTPUser result = null;
    
    try 
    { 
      result = new OTPUser();
      // Only valid when built with bUseOldDBFormat, so column 1 is the XML text.
      result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), false, OTPServer.GetServer().GetDBAccess().GetVersion());
    }
    catch(Exception ex)
    {
      result = null;
    }
    return result;
  }
  
  /**
   * The calling application must close the result set created on the database, we allow it by calling the close() method.
   */
  public void close()
  {
  	try {
  		// Any failure, including a null result set, is swallowed so close is always harmless to
  		// call.
  		m_resultset.close();
  		m_resultset = null;
  		m_statement.close();
  		m_statement= null;
		}
		catch (Exception e) {}
  	
  }
  
  /*----------------------------------------------------------------------------
  | PRIVATE IMPLEMENTATION
  ---------------------------------------------------------------------------*/	
  private Statement 	m_statement = null;
  private ResultSet   m_resultset = null;
}

/*
 * Runs one select over the keyword table when it is constructed, then walks the rows as OTPKeyword
 * objects. Callers loop on hasMoreElements, which moves the cursor. They then call nextElement for
 * the full-column form, or nextOldElement when the iterator was built for the old XML column.
 * close releases the statement and result set that these methods share.
 */
package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

public class OTPKeywordIterator implements Enumeration
{
  //Constructor
  public OTPKeywordIterator(OTPLocalDB localdb, boolean bOrderByName, boolean bUseOldDBFormat) throws Exception
  {
    String selectWhat;
    String selectStatement;
    
    if (bUseOldDBFormat)
    	selectWhat = "objxmldata";
    else
    	selectWhat = "*";
    
  	if (bOrderByName)
  		selectStatement = "select " + selectWhat + " from " + OTPKeyword.GetOTPKeywordTableName() + " ORDER BY keywordName ";
  	else
  		selectStatement = "select " + selectWhat + " from " + OTPKeyword.GetOTPKeywordTableName();
  	
    MakeResultSet(localdb, selectStatement);
  }
  
  private void MakeResultSet(OTPLocalDB localdb, String selectStatement) throws Exception
  {
  	// Without a connection no result set is made, so hasMoreElements catches the null access,
  	// returns false and the caller's loop simply ends.
  	if (localdb.m_dbConnection != null)
  	{
  		try
  		{
  			m_statement = localdb.m_dbConnection.createStatement();
  			if (m_statement.execute(selectStatement))
  				m_resultset = m_statement.getResultSet();
  			else
  				OTPUtils.Log("Keyword Iterator select statement failed", 2);
  		}
      catch (Exception ex)
      {
      	ex.printStackTrace();
      	throw ex;
      }
  	}
  }
  
  /**
   * Call this method when finished using the result set and statement objects.
   */
  public void close()
  {
  	try 
  	{
  		m_resultset.close();
  		m_resultset = null;
  		m_statement.close();
  		m_statement= null;
		}
		catch (Exception e) {}
  	
  }
  
  //Enumeration methods implementation
  public boolean hasMoreElements()
  {
    boolean result = false;
     
    try
    {
      // Each call advances the cursor one row, so calling it twice before reading skips a keyword.
      result = m_resultset.next();
    }
    catch(Exception ex) {}
    
    return result;
  }
  
  public Object nextElement()
  {
  	OTPKeyword result = null;
    try
    {
      result = new OTPKeyword();
      result.SetContents(m_resultset);
    }
    catch(Exception ex)
    {
      result = null;
    }
    return result;
  }
  
  /*----------------------------------------------------------------------------
  | OTPKeywordIterator::nextOldElement
  | Reads the keyword of the current row from the old XML storage format.
  |---------------------------------------------------------------------------*/
  public Object nextOldElement()
  {
    OTPKeyword result = null;
    
    try 
    { 
      result = new OTPKeyword();
      // Column one holds the stored XML text, so this reads correctly only after the constructor
      // was given bUseOldDBFormat true.
      result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), false, OTPServer.GetServer().GetDBAccess().GetVersion());
    }
    catch(Exception ex)
    {
      result = null;
    }
    return result;
  }
  
  //Private Implementation
  private ResultSet m_resultset = null;
  private Statement m_statement = null;
}

/*
 * Enumerates rows of the otpmessages table as OTPUserMessage objects. One constructor selects all
 * messages, optionally filtered on the useemail flag or restricted to the stored XML column of the
 * old format. The other selects internal messages whose recipients text contains a given user.
 * Both run the query at once and keep the Statement and ResultSet. hasMoreElements moves the
 * cursor and must precede each nextElement or nextOldElement, and close frees both.
 */
package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

public class OTPUserMessageIterator implements Enumeration
{
    /**
     * Values for nType: kAll adds no filter, and any value other than kEmail or kInternal behaves
     * the same way.
     */
    static public final int kAll = 0;
    static public final int kInternal = 1;
    static public final int kEmail = 2;

    public OTPUserMessageIterator(OTPLocalDB localdb, boolean bUseOldDBFormat, int nType) throws Exception
	{
        if (OTPLocalDB.m_dbConnection != null)
        {
            try
            {
                m_statement = OTPLocalDB.m_dbConnection.createStatement();

                String selectString;
                // In the old format nType is ignored and only the XML column is read, for
                // nextOldElement.
                if (bUseOldDBFormat)
                {
                    selectString = "select objxmldata from " + OTPUserMessage.GetOTPUserMessageTableName();
                }
                else
                {
                    selectString = "select * from " + OTPUserMessage.GetOTPUserMessageTableName();
                    if (nType == OTPUserMessageIterator.kEmail)
                        selectString += " where useemail = 1";
                    else if (nType == OTPUserMessageIterator.kInternal)
                        selectString += " where useemail = 0";
                }

                if (m_statement.execute(selectString))
                {
                    m_resultset = m_statement.getResultSet();
                }
                else
                {
                    OTPUtils.Log("User Message Iterator select statement failed", 2);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // The exception is rethrown after printing, so a failed query fails the
                // constructor.
                throw ex;
            }
        }
	}

    public OTPUserMessageIterator(OTPLocalDB localdb, String foruser) throws Exception
    {
        if (OTPLocalDB.m_dbConnection != null)
        {
            try
            {
                m_statement = OTPLocalDB.m_dbConnection.createStatement();

                // Only internal messages (useemail = 0) are matched, and LIKE '%...%' compares
                // against the whole recipients text, so any row whose recipients contain foruser
                // as a substring is returned.
                String selectString = "select * from " + OTPUserMessage.GetOTPUserMessageTableName() + " where useemail = 0 and recipients like '%" + OTPUtils.EncodeCharactersForSQL(foruser) + "%'";
                if (m_statement.execute(selectString))
                {
                    m_resultset = m_statement.getResultSet();
                }
                else
                {
                    // This failure goes to standard error rather than through OTPUtils.Log as in
                    // the other constructor.
                    System.err.println("Select statement failed");
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    public void close()
	{
		try
		{
			m_resultset.close();
			m_resultset = null;
			m_statement.close();
			m_statement = null;
		}
		catch (Exception x) {}
	}

	public boolean hasMoreElements()
	{
		boolean result = false;

		try
		{
			// Each call moves to the next row; with no result set the caught failure is reported
			// as no more elements.
			result = m_resultset.next();
		}
		catch (Exception x) {}

		return result;
	}

	public Object nextElement()
	{
		OTPUserMessage result = null;

		try
		{
			result= new OTPUserMessage();
            // SetContents reads by column position, so select * relies on the table columns being
            // in the order that reader expects.
            result.SetContents(m_resultset);
        }
		catch (Exception x)
		{
			result = null;
		}
		return result;
	}

	public Object nextOldElement()
	{
		OTPUserMessage result = null;

		try
		{
			result = new OTPUserMessage();
			// Column 1 is the stored XML, decoded and parsed against the server's reported
			// database version.
			result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), false, OTPServer.GetServer().GetDBAccess().GetVersion());
		}
		catch (Exception x)
		{
			// Unreadable rows come back as null, so callers must check each element.
			result = null;
		}
		return result;
	}


	private ResultSet m_resultset = null;
	private Statement m_statement = null;

}

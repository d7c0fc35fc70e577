/*
 * Walks the rows of the label table through one JDBC statement and result set kept in fields, and
 * hands each row back as an OTPLabel. The constructor builds and runs the select. It fetches
 * either every column or, for the old format, only the objxmldata column, and it can sort by
 * labelName. Callers must call hasMoreElements before each read, because that call is what
 * advances the cursor. nextElement reads the current row by column position, nextOldElement parses
 * its single XML column, and close releases the result set and statement.
 */
package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

public class OTPLabelIterator implements Enumeration
{
    // Set up the iterator
    public OTPLabelIterator( OTPLocalDB localdb, boolean bOrderByName, boolean bUseOldDBFormat ) throws Exception
    {
        String selectWhat;
        if( bUseOldDBFormat )
            selectWhat = "objxmldata";
        else
            selectWhat = "*";

        String selectStatement;

        if( bOrderByName )
            selectStatement = "select " + selectWhat + " from " + OTPLabel.GetOTPLabelTableName() + " ORDER BY labelName ";
        else
             selectStatement = "select " + selectWhat + " from " + OTPLabel.GetOTPLabelTableName();


        MakeResultSet( localdb, selectStatement );
    }

    private void MakeResultSet( OTPLocalDB localdb, String selectStatement ) throws Exception
    {
        // Without the shared connection no statement is made and both fields stay null, so
        // hasMoreElements then returns false and close does nothing.
        if (OTPLocalDB.m_dbConnection != null )
        {
            try
            {
                m_statement = OTPLocalDB.m_dbConnection.createStatement( );

                // execute returns false when the statement yields an update count instead of rows;
                // the result set then stays null and the iterator reports no elements.
                if (m_statement.execute( selectStatement ))
                {
                    m_resultset = m_statement.getResultSet();
                }
                else
                {
                    OTPUtils.Log( "Label Iterator select statement failed", 2 );
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace( );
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
        catch( Exception e ) {
            // Ignore
        }
    }

    /**
     * Returns true if there is another element in the list.
     **/
    public boolean hasMoreElements()
    {
        boolean result = false;
        try {
            // Any failure, including a null result set, is treated as the end of the rows.
            result = m_resultset.next();
        }
        catch( Exception e ) {
            // Ignore
        }
        return result;
    }

    /**
     * Returns an OTPLabel object for the using class to deal with
     **/
    public Object nextElement()
    {
        OTPLabel result = null;
        try
        {
            result = new OTPLabel();
            result.SetContents( m_resultset );
        }
        catch (Exception ex) {
            // A row that cannot be read yields null instead of an exception, so callers must check
            // for null.
            result = null;
        }

        return result;
    }
    /**
     * Returns an OTPLabel object for the using class to deal with
     **/
    public Object nextOldElement()
    {
        OTPLabel result = null;
        try
        {
            result = new OTPLabel();
            // the old format is stored in a single xml format.
            //
            result.SetContents( OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1) ),false, OTPServer.GetServer().GetDBAccess().GetVersion() );
        }
        catch (Exception ex) {
            result = null;
        }

        return result;
    }

    private ResultSet m_resultset = null;
    private Statement m_statement = null;

}

/*
 * Holds one user message (sender, subject, recipients, body, created/modified/received dates, an
 * id and an email flag) and moves it between several forms. It serializes to and from XML
 * attributes, to a DOM element with formatted dates, to and from the client's binary stream, and
 * to and from a row of the otpmessages table. The ResultSet reader in SetContents and the insert
 * in CommitToDB use the same column order: id, created, modified, received, sender, subject,
 * recipients, message, useemail. Date fields are live objects that the database reader changes in
 * place.
 */
package com.dalbetec.otserver.db.objects;

import com.ibm.icu.text.SimpleDateFormat;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.utils.UniqueID;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

public class OTPUserMessage extends DBObject
{
    public OTPUserMessage()
	{
		super(2);
	}

	/**
	 * Builds a message from an imported binary stream by wrapping it in a WinClientMessage and
	 * reading it with ReadAsNeoObject; any failure is only printed, leaving the defaults or the
	 * fields read so far.
	 */
	public OTPUserMessage(DataInputStream importStream)
	{
		super(2);
		try
		{
			WinClientMessage dummyMsg = new WinClientMessage();
			dummyMsg.SetOutStream(importStream);	// sets the inbound stream
			dummyMsg.SetSwap(true);
			ReadAsNeoObject(dummyMsg);
		}
		catch (Exception e) {System.out.println(e);}
	}

	public String toString()
	{
		// Returns the XML text from GetContents, so printing a message yields its serialized form.
		return GetContents();
	}

	public Date GetCreationDate() { return m_Created; }

	public String GetSubject() { return m_Subject; }
	public void SetSubject(String newSubject) { m_Subject = newSubject; }

	public String GetSender() { return m_Sender; }
	public void SetSender(String newSender) { m_Sender = newSender; }

	public String GetRecipients() { return m_Recipients; }
	public void SetRecipients(String recipients) { m_Recipients = recipients; }

    public void SetEmailRecipients(String recips) { m_emailRecips = recips; }
    public String GetEmailRecipients() { return m_emailRecips; }

    public void SetContactRecipients(String recips) { m_ContactRecipients = recips; }
    public String GetContactRecipients() { return m_ContactRecipients; }

	public String GetMessage() { return m_Message; }
	public void SetMessage(String newMessage) { m_Message = newMessage; }

	public int GetUniqueID() { return m_uniqueID.GetUniqueID(); }
	/**
	 * The id is replaced by a new UniqueID; GetPrimaryKey uses its text form as the SQL key.
	 */
	public void SetUniqueID(int id) { m_uniqueID = new UniqueID(id); }

	public boolean UseEmail() { return m_bUseEmail; }
	public void UseEmail(boolean bEmail) { m_bUseEmail = bEmail; }

	/**
	 * Copies only the sender, subject, body and the three dates; recipients, id and the email flag
	 * keep their old values. The Date objects are shared rather than duplicated, so a later
	 * setTime on one message, as SetContents(ResultSet) does, also changes the other.
	 */
	public void CopyMessage(OTPUserMessage otherMessage)
	{
		m_Sender = otherMessage.m_Sender;
		m_Subject = otherMessage.m_Subject;
		m_Message = otherMessage.m_Message;
		m_Created = otherMessage.m_Created;
		m_Modified = otherMessage.m_Modified;
		m_Received = otherMessage.m_Received;
	}


	public String GetContents()
	{
		// The root element is named "message"; every field is written as an attribute of it by
		// GetMessageContents.
		XMLString ds = new XMLString("message");
        GetMessageContents(new XMLElement(ds.GetRootElement()));
		return ds.toString();
	}

    public void GetMessageContents(XMLElement intoElement)
    {
        intoElement.SetAttribute("sender", m_Sender);
        intoElement.SetAttribute("subject", m_Subject);
        intoElement.SetAttribute("recipients", m_Recipients);
        // Line endings in the body are encoded so they survive as an attribute value;
        // SetMessageContents reverses this with DecodeLineEndings.
        intoElement.SetAttribute("message", OTPUtils.EncodeLineEndings(m_Message));
        intoElement.SetAttribute("created", m_Created);
        intoElement.SetAttribute("modified", m_Modified);
        intoElement.SetAttribute("received", m_Received);
        intoElement.SetAttribute("id", GetUniqueID());
        intoElement.SetAttribute("useemail", m_bUseEmail);
    }

    /**
     * Fills a DOM element for export with dates formatted as text. Unlike the XMLElement form, it
     * adds the contact and email recipients and leaves out the modified date and the email flag.
     */
    public void GetMessageContents(Element intoElement, SimpleDateFormat dateFormat)
    {
        intoElement.setAttribute("sender", m_Sender);
        intoElement.setAttribute("subject", m_Subject);
        intoElement.setAttribute("recipients", m_Recipients);
        intoElement.setAttribute("contactrecipients", m_ContactRecipients);
        intoElement.setAttribute("emailrecipients", m_emailRecips);
        intoElement.setAttribute("message", m_Message);
        intoElement.setAttribute("created", dateFormat.format(m_Created));
        intoElement.setAttribute("received", dateFormat.format(m_Received));
        intoElement.setAttribute("id", Integer.toString(GetUniqueID()));
    }

	public void SetContents(String newContent, boolean bImport, int nVersion)
	{
		XMLString ds = new XMLString();
		// Parses XML text of the form GetContents produces and loads the root element's attributes
		// through SetMessageContents.
		ds.parse(newContent);
		SetMessageContents(new XMLElement(ds.GetRootElement()));
	}

	/**
	 * Reads back the attributes GetMessageContents(XMLElement) writes, so the names used here and
	 * there must stay in step.
	 */
	public void SetMessageContents(XMLElement fromElement)
	{
        m_Received = fromElement.GetAttributeAsDate("received");
        m_Modified = fromElement.GetAttributeAsDate("modified");
        m_Created = fromElement.GetAttributeAsDate("created");
        m_Sender = fromElement.GetAttribute("sender");
        m_Subject = fromElement.GetAttribute("subject");
        m_Recipients = fromElement.GetAttribute("recipients");
        m_Message = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("message"));
        m_uniqueID = new UniqueID(fromElement.GetAttribute("id"));
        m_bUseEmail = fromElement.GetAttributeAsBoolean("useemail");
	}

	/**
	 * Columns are read by position in the insert order used by CommitToDB; text columns are
	 * decoded from their SQL encoding. The dates are set on the existing Date objects instead of
	 * being replaced.
	 */
	public void SetContents(ResultSet rs) throws SQLException
	{
		m_uniqueID = new UniqueID(rs.getInt(1));
		m_Created.setTime(rs.getLong(2));
		m_Modified.setTime(rs.getLong(3));
		m_Received.setTime(rs.getLong(4));
		m_Sender = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 5));
		m_Subject = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 6));
		m_Recipients = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 7));
		m_Message = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 8));
        // The useemail column, at position 9, is read only when the database version is above 10;
        // otherwise the flag keeps its current value.
        if (OTPServer.GetServer().GetDBAccess().GetVersion() > 10)
            m_bUseEmail = rs.getBoolean(9);
	}


	public void WriteAsNeoObject(WinClientMessage message) throws IOException
	{
		// Writes, in order, an int 2, three dates as client-time longs, sender and subject with
		// the sizes 256 and 32, then recipients and body as blobs.
		message.writeInt(2);
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_Created));
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_Modified));
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_Received));
		message.writeString(m_Sender, 256);
		message.writeString(m_Subject, 32);
		message.writeNeoBlob(m_Recipients);
		message.writeNeoBlob(m_Message);
	}

	public void ReadAsNeoObject(WinClientMessage message) throws IOException
	{
		// Reads, in order, an int that is discarded, three client-time dates, the email flag,
		// sender and subject with sizes 256 and 32, then recipients, email recipients and body as
		// blobs.
		message.readInt();
		m_Created = OTPUtils.DateFromClientTime(message.readLong());
		m_Modified = OTPUtils.DateFromClientTime(message.readLong());
		m_Received = OTPUtils.DateFromClientTime(message.readLong());
        m_bUseEmail = message.readBoolean();
		m_Sender = message.readString(256);
		m_Subject = message.readString(32);
		m_Recipients = message.readNeoBlob();
        m_emailRecips = message.readNeoBlob();
		m_Message = message.readNeoBlob();
	}

    public String GetPrimaryKey()  { return m_uniqueID.toString(); }
    public String GetTableName() { return GetOTPUserMessageTableName(); }
    public static String GetOTPUserMessageTableName() { return "otpmessages"; }

    /**
     * Writes the message to its table: an update keyed on the id if the record is known to be
     * stored, an insert otherwise. It then marks the message as stored so later calls update.
     */
    public void CommitToDB()
    {
        String tableName = GetTableName();
        if (tableName.length()>0)
        {
            try
            {
                // When the message is not marked as stored, CheckInDB is consulted first, so that
                // InDB below decides between update and insert.
                if (!InDB())
                    CheckInDB();

                if (OTPLocalDB.m_dbConnection != null)
                {
                    Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

                    String senderContent = OTPUtils.EncodeCharactersForSQL(m_Sender);
                    String subjectContent = OTPUtils.EncodeCharactersForSQL(m_Subject);
                    String recipientsContent = OTPUtils.EncodeCharactersForSQL(m_Recipients);
                    String messageContent = OTPUtils.EncodeCharactersForSQL(m_Message);
                    // The flag is stored as 1 or 0, the same values the message iterator filters
                    // on.
                    String useemailString = m_bUseEmail ? "1" : "0";

                    if (InDB())
                    {
                        stmt.executeUpdate("update " + GetTableName() + " set created = " + Long.toString(m_Created.getTime()) +
                            ", modified = " + Long.toString(m_Modified.getTime()) +
                            ", received = " + Long.toString(m_Received.getTime()) +
                            ", sender = '" + senderContent +
                            "', subject = '" + subjectContent +
                            "', recipients = '" + recipientsContent +
                            "', message = '" + messageContent +
                            "', useemail = " + useemailString +
                            " where id = " + GetPrimaryKey());
                    }
                    else
                    {
                        stmt.execute("insert into " + GetTableName() + " values (" +
                            GetPrimaryKey() +
                            "," + Long.toString(m_Created.getTime()) +
                            ", " + Long.toString(m_Modified.getTime()) +
                            ", " + Long.toString(m_Received.getTime()) +
                            ", '" + senderContent +
                            "', '" + subjectContent +
                            "', '" + recipientsContent +
                            "', '" + messageContent +
                            "', " + useemailString +
                            ")");
                    }

                    // done with the statement
                    stmt.close();
                    stmt = null;

                    SetInDB(true);
                }
            }
            catch( Exception ex )
            {
                // Any failure is only printed; the caller gets no signal, and the stored flag is
                // not set when the statement fails.
                ex.printStackTrace();
            }
        }
    }


	/**
	 * Each date starts as the time of construction and is later replaced or changed in place,
	 * depending on which reader fills the message.
	 */
	private Date m_Created = new Date();
	private Date m_Modified = new Date();
	private Date m_Received = new Date();

	private String m_Sender;
	private String m_Subject;
	private String m_Recipients;
    private String m_ContactRecipients;
    private String m_emailRecips;
	private String m_Message;
	private UniqueID m_uniqueID = new UniqueID();
    private boolean m_bUseEmail = false;
}

/*
 * Wraps a DOM element so attributes can be written and read as typed values, with dates turned
 * into text by a per-instance date format. The locale and time zone defaults are static and shared
 * by every instance. The constructor copies the default zone into its own format, so
 * SetDefaultDateFormat must run before instances are built if they are to use it. Writes always
 * format with m_DateFormat. Reads parse with m_OldDateFormat when it is set, then fall back
 * through several looser parsers and end at the current time, so a date read never fails outright.
 */
package com.dalbetec.otserver.db.importexport;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.utils.OTPUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

public class XMLElement {

	/**
	 * Formats every written date, and parses read dates unless m_OldDateFormat has been set.
	 */
	private DateFormat	m_DateFormat;
	private java.text.DateFormat 	m_OldDateFormat;
	private Element		m_element;

	/**
	 * Shared by all instances and changed only through SetDefaultDateFormat; the short-style
	 * parsing fallbacks also use it.
	 */
	private static Locale	m_defaultLocale = Locale.getDefault();
	/**
	 * Copied into each new instance's format at construction; later changes do not reach instances
	 * that already exist.
	 */
	private static TimeZone	m_defaultTimeZone = TimeZone.getDefault();

	public static void SetDefaultDateFormat(Locale aLocale, String timeZone) {

		m_defaultLocale = aLocale;
		TimeZone tz = TimeZone.getTimeZone(timeZone);
		m_defaultTimeZone = tz;
	}

	public static String GetDefaultLocaleName() {
		return m_defaultLocale.getDisplayName();
	}

	public static String GetDefaultTimeZoneID() {
		return OTPUtils.GetTimezoneID(m_defaultTimeZone);
	}
	
	public XMLElement(Element element) {

		m_element = element;
		// Example: 3:05 in the afternoon on 14 March 2021 is written as "03/14/2021 03:05 PM".
		// Because the format is not lenient, text such as "13/40/2021 03:05 PM" is rejected
		// instead of rolled forward into a later date.
		m_DateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
		m_DateFormat.setTimeZone(m_defaultTimeZone);
		m_DateFormat.setLenient(false);
		m_OldDateFormat = null; //when set, used instead of m_DateFormat for parsing dates
	}

    public Locale GetLocale(String localeName) {

        Locale newLocale = null;
        Locale testLocale;
        Locale[] locales = Locale.getAvailableLocales();
        int numLocales = locales.length;
        // Scans the available locales from the last one down and matches the whole display name
        // exactly, so the match nearest the end of the array wins; it returns null when nothing
        // matches. Display names are produced in the JVM's default language, so the text callers
        // must pass depends on that setting.
        while(numLocales > 0) {
        	numLocales--;
            testLocale = locales[numLocales];
            if(testLocale.getDisplayName().equals(localeName)) {
            	newLocale = testLocale;
            	break;
            }
        }
        return newLocale;
    }

	public void SetDateFormat(DateFormat otherFormat) {
		m_DateFormat = otherFormat;
	}

	public DateFormat GetDateFormat() {
		return m_DateFormat;
	}
	
	public void SetOldDateFormat(int dateStyle, int timeStyle, String localeName, String timeZoneID) { // java.text format used for parsing dates in place of m_DateFormat

		Locale		newLocale = GetLocale(localeName);
		java.util.TimeZone		newZone = java.util.TimeZone.getTimeZone(timeZoneID);

		// A locale name that matches nothing leaves any earlier m_OldDateFormat in place. This
		// format is lenient and is used only when reading; writes still use m_DateFormat.
		if (newLocale != null && newZone != null) {

			m_OldDateFormat = java.text.DateFormat.getDateTimeInstance(dateStyle, timeStyle, newLocale);
			m_OldDateFormat.setTimeZone(newZone);
			m_OldDateFormat.setLenient(true);
		}

	}

	public void SetDateFormat(int dateStyle, int timeStyle, String localeName, String timeZoneID) {

		Locale		newLocale = GetLocale(localeName);
		TimeZone	newZone = TimeZone.getTimeZone(timeZoneID);

		// A locale name that matches nothing leaves the current format unchanged. The replacement
		// format is lenient, unlike the strict one built by the constructor.
		if (newLocale != null && newZone != null) {

			m_DateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, newLocale);
			m_DateFormat.setTimeZone(newZone);
			m_DateFormat.setLenient(true);
		}

	}

	public void SetDateFormat(String timeZoneID) {

		// An empty ID leaves the zone alone. An ID equal to the default returns early without
		// resetting anything, so the format keeps whatever zone it already has.
		if (timeZoneID.length() > 0) {

			String defaultTimeZoneID = GetDefaultTimeZoneID();

			if (timeZoneID.equals(defaultTimeZoneID))			
				return;

			TimeZone	newZone = TimeZone.getTimeZone(timeZoneID);

			if (newZone != null) {

				m_DateFormat.setTimeZone(newZone);
			}
		}

	}

	public Element GetElement() {
		return m_element;
	}
	
	public void SetElement(Element element) {
		m_element = element;
	}
	
	private String ReplaceInvalidXMLChars(String str) {
		
		int testChar;
		StringBuffer correctedString = new StringBuffer(str.length());
		// Steps by whole code points, advancing two chars over a surrogate pair, so supplementary
		// characters are kept intact.
		for (int i=0;i<str.length();i+=Character.charCount(testChar)) {
			
			testChar = str.codePointAt(i);
			if (testChar == 0x9||testChar == 0xa||testChar == 0xd||
				(testChar >= 0x20&&testChar <= 0xd7ff)||
			    (testChar >= 0xe000&&testChar <= 0xfffd)||
				(testChar >= 0x10000&&testChar <= 0x10ffff)) 
				
				correctedString.appendCodePoint(testChar);
			else correctedString.append('?');
			
		}
		return correctedString.toString();
	
	}

	public void SetAttribute(String key, String value) {
		
		// Null and empty values skip the scan and are passed to the element as given.
		if (value != null&&value.length() > 0) {
			
			value = ReplaceInvalidXMLChars(value);
		}
		m_element.setAttribute(key, value);
	}

	public void SetAttribute(String key, int value) {
		SetAttribute(key, new Integer(value).toString());
	}

	public void SetAttribute(String key, boolean value) {
		SetAttribute(key, new Boolean(value).toString());
	}
	
	public void SetAttribute(String key, short value) {
		SetAttribute(key, new Short(value).toString());
	}
	
	public void SetAttribute(String key, long value) {
		SetAttribute(key, new Long(value).toString());
	}

	public void SetAttribute(String key, Date value) {
		// The text follows m_DateFormat's pattern and zone, even when m_OldDateFormat is set for
		// reading.
		SetAttribute(key, m_DateFormat.format(value));
	}

	public String GetAttribute(String name) {
		return m_element.getAttribute(name);
	}
	
	public boolean GetAttributeAsBoolean(String key) {
		
		String vStr = GetAttribute(key);
		// Exact, case-sensitive match: "TRUE", "1" and an absent attribute (DOM returns an empty
		// string) all give false.
		return vStr.equals("true");
	}

	public short GetAttributeAsShort(String key) {
		
		short nResult;
		try {
			// Unparsable, absent (empty string) or out-of-range text gives 0. For example, "40000"
			// exceeds a short's 32767 and so returns 0.
			nResult = Short.parseShort(GetAttribute(key));
		}
		catch (NumberFormatException nfe) {
			nResult = 0;
		}
		return nResult;
	}

	public long GetAttributeAsLong(String key) {
		
		long lResult;
		try {
			// As with the short version, bad, empty or overflowing text yields 0.
			lResult = Long.parseLong(GetAttribute(key));
		}
		catch (NumberFormatException nfe) {
			lResult = 0;
		}
		return lResult;
	}

	public int GetAttributeAsInteger(String key) {

		int nResult;
		try {
			// As with the short version, bad, empty or overflowing text yields 0.
			nResult = Integer.parseInt(GetAttribute(key));
		}
		catch (NumberFormatException nfe) {
			nResult = 0;
		}
		return nResult;
	}
	
	public Date GetAttributeAsDate(String key) {

		Date 		result = null;
		String 		dateString = GetAttribute(key);

		try {
			
			// Parse order is: the chosen format, then ICU SHORT date and time in the default
			// locale, then java.text SHORT in the default locale and zone, then Date(String), and
			// finally the current time.
			if (m_OldDateFormat != null) //old format takes precedence when set
				result = m_OldDateFormat.parse(dateString);
			else result = m_DateFormat.parse(dateString);
			
			if (result == null)
				OTPUtils.Log("Null date returned from parsing date string: " + dateString, 0);
				
		}
		catch (ParseException pe) {
			try {
				
				OTPUtils.Log("ParseException caught during date processing: " + dateString + "-attempting to parse with short date style", 1);
				// Reuses m_DateFormat's calendar, so the zone that calendar carries applies to
				// this attempt.
				DateFormat checkDateFormat = DateFormat.getDateTimeInstance(m_DateFormat.getCalendar(), DateFormat.SHORT, DateFormat.SHORT, m_defaultLocale);
				result = checkDateFormat.parse(dateString);
			}
			catch (ParseException pe2) {
				try {
					
					OTPUtils.Log("ParseException caught during date processing: " + dateString + "-attempting to parse with java date format in short date style", 1);
					java.text.DateFormat checkDateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, m_defaultLocale);
					java.util.TimeZone theZone = java.util.TimeZone.getTimeZone(GetDefaultTimeZoneID());
					checkDateFormat.setTimeZone(theZone);
					result = checkDateFormat.parse(dateString);
				}
				catch (ParseException pe3) {
					try {
						OTPUtils.Log("ParseException caught during date processing: " + dateString + "-attempting to parse with old date style", 1);
						// The deprecated Date(String) parser throws IllegalArgumentException on
						// text it cannot read, which the catch below turns into the current time.
						result = new Date(dateString);
					}
					catch (Exception e) {
						result = new Date();
						OTPUtils.Log("Exception caught during date processing while attempting to parse with old date style: " + dateString + "-using current date/time", 1);
					}
				}
			}
		}
		catch (Exception e) {
			// Any non-parse exception from the first attempt also yields the current date and
			// time.
			result = new Date();
			OTPUtils.Log("Exception caught during date processing while attempting to parse with DateFormat: " + dateString + "-using current date/time", 1);
		}
		return result;
	}
	
}

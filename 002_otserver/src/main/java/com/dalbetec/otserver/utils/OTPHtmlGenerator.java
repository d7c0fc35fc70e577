/*
 * Collects HTML text in a StringBuffer through the append methods. The first close() freezes that
 * text into a string. length() and getInputStream() both trigger close and serve the frozen text,
 * and getInputStream() encodes it with the constructor's charset. Text appended after closing
 * stays in the buffer but never reaches the output. A charset other than ISO-8859-1 produces a
 * text/html MIME type carrying that charset. Otherwise the default text/html type is reported
 * unless a type is supplied.
 */
package com.dalbetec.otserver.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.www.mime.MimeType;

/** HTML generator that uses a buffer to 'emit' HTML code. Once close is
 *  called, the buffered content is fixed as the content returned by
 *  length() and getInputStream().
 */
public class OTPHtmlGenerator extends HtmlGenerator
{
  private static MimeType defaultType = MimeType.TEXT_HTML;
  
  StringBuffer body = null;
  
  String closedContent = null;
  
  boolean bodytag = true;
    
  String encoding = null;
  
  private MimeType type = null;

  public MimeType getMimeType()
  {
    // A null type means the encoding was ISO-8859-1 and no type was supplied, so the shared
    // text/html default is returned.
    return type == null ? defaultType : type;
  }
  
  public void emitBODYTag(boolean value)
  {
    bodytag = value;
  }
  
  /**
   * Only angle brackets are replaced, and ampersands and quotes pass through, so "a<b&c" becomes
   * "a&lt;b&c".
   */
  public void appendAndEscape(String content)
  {
    // only < and > are screened
    
    for (int i = 0; i < content.length(); i++)
    {
      char ch = content.charAt(i);
      
      switch (ch)
      {
        case '<':
          body.append("&lt;");
          break;
          
        case '>':
          body.append("&gt;");
          break;
          
        default:
          body.append(ch);
          break;
      }
    } 
  }
  
  public void append(String content)
  {
    body.append(content);
  }
  
  public void append(String str1, String str2)
  {
    body.append(str1);
    body.append(str2);
  }
  
  public void append(String s1, String s2, String s3)
  {
    body.append(s1);
    body.append(s2);
    body.append(s3);
  }
  
  public int length()
  {
    if (closedContent == null)
      close();
    
    return closedContent.length();
  }
  
  public void close()
  {
    if (closedContent != null) return;  // only the first close takes effect

    closedContent = body.toString();
  }
  
  public InputStream getInputStream()
  {
    close();
    
    InputStream istream;
    
    try
    {
      // An unknown charset name makes getBytes throw UnsupportedEncodingException, which is
      // rethrown unchecked.
      istream = new ByteArrayInputStream(closedContent.getBytes(encoding));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException(this.getClass().getName() + 
              "[getInputStream] Unable to convert" + 
              "properly char to bytes");
    }
    
    return istream;
  }
  
   public OTPHtmlGenerator(String title, String encoding)
  {
    super(title, encoding);
    
    body = new StringBuffer();

    this.encoding = encoding;
    
    // Only a non-default encoding gets an explicit charset parameter on the MIME type.
    if (!encoding.equals("ISO-8859-1"))
    {
      String param[] = new String[1];
      String value[] = new String[1];
      
      param[0] = "charset";
      value[0] = encoding;
      
      type = new MimeType("text", "html", param, value);
    }
  }
  
  public OTPHtmlGenerator(String title)
  {
    this(title, "ISO-8859-1");
  }
  
  public OTPHtmlGenerator(String title, MimeType mimeType)
  {
    this(title, "ISO-8859-1");
    // The delegated constructor leaves the type null for ISO-8859-1, so the given type replaces
    // nothing.
    this.type = mimeType;
  }
}

/*
 * Produces a document whose root is named pubresult and adds nothing beyond what the
 * ClientSessionDisplayGenerator superclass writes.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.web.client.session.ClientSession;

import org.w3c.dom.Document;

public class PubResultDisplayGenerator extends ClientSessionDisplayGenerator
{
    public PubResultDisplayGenerator( ClientSession session ) 
	{
	    super(session);
	}
    
    public String GetRootName()
    {
        return ("pubresult");
    }

    public void CreateXML( Document xmlDoc )
    {
        super.CreateXML(xmlDoc);
    }
}

package com.drabenix.tlapi.handler;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * What Unmarshaller.processAll and processNext feed the current item to.
 */
public abstract class ItemHandler
{
	/**
	 * Takes the warnings met while processNext moves on.
	 */
	WarningHandler m_warningHandler;

	public void setWarningHandler(WarningHandler warningHandler)
	{
		m_warningHandler = warningHandler;
	}

	abstract void item(Unmarshaller source) throws IOException, SAXException;
}

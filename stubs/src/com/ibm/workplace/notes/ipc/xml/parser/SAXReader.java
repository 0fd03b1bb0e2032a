// Stands in for the host application's SAXReader: parses a stream with the JDK's SAX parser,
// with the subclass as the handler.
package com.ibm.workplace.notes.ipc.xml.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public abstract class SAXReader extends DefaultHandler
{
	private final InputStream input;

	public SAXReader(InputStream input) throws ParserException
	{
		this.input = input;
	}

	public void Parse() throws ParserException
	{
		try
		{
			SAXParserFactory.newInstance().newSAXParser().parse(input, this);
		}
		catch (Exception e)
		{
			throw new ParserException(e);
		}
	}

	public abstract Object getResultObject();
}

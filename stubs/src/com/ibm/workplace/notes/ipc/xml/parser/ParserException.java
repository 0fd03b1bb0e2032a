// Stands in for the host application's ParserException.
package com.ibm.workplace.notes.ipc.xml.parser;

public class ParserException extends Exception
{
	public ParserException(Throwable cause)
	{
		super(cause);
	}
}

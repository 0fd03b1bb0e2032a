/*
 * Collects fields from a dispatcher reply as a SAX handler: the response element gives error and
 * statusmsg, provision gives path and lastModified, paa gives lastModified and its text, and
 * redirect gives url. Element and attribute names are compared without regard to case, using the
 * qualified name when it is present. Parse must run before the getters mean anything; fields stay
 * null until their element appears, except the status message, which starts empty.
 */
package com.ibm.workplace.notes.nrpc.urlhandler;

import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.notes.ipc.xml.parser.SAXReader;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NotesDataReader extends SAXReader 
{
	String _path;
	/**
	 * True between a paa start tag and its end tag, so characters collects only that text.
	 */
	boolean inPAA;
	String _paa;
	/**
	 * Shared by the provision and paa elements; whichever appears later in the reply wins.
	 */
	String lastModified;
	String error;	
    String _statusmsg = "";
    String _szURL;
	
	static final String PAA          = "paa";
	static final String PATH         = "path";
	static final String STATUSMSG    = "statusmsg";

	public NotesDataReader(InputStream inInput) throws ParserException 
	{
		super(inInput);
	}
	
	/**
	 * Offers no combined result object; callers read the individual getters instead.
	 */
	public Object getResultObject() 
	{
		return null;
	}
	
	public String getPath() 
	{
		return _path;
	}
	
	public String getLastModified() 
	{
		return lastModified;
	}
	
	public String getError() 
	{
		return error;
	}
	
	public String getPAA() 
	{
		return _paa;
	}	
	
	public String getMessage ()
	{
		return _statusmsg;
	}
	
	public String getURL ()
	{
		return _szURL;
	}
	
	 public void characters(char[] ch, int start, int length) throws SAXException 
	 {
		 // The parser may hand a paa element's text in several chunks; all of them are kept.
		 if (inPAA == true) 
		 {
			 _paa = (_paa == null ? "" : _paa) + new String (ch, start, length);
		 }
	 }
	 
	 public void endElement(String namespaceURI, String localName, String name)
	 	throws SAXException 
	 {
		// Prefers the qualified name and falls back to the local name when the parser leaves it
		// empty; startElement does the same.
		if (name.length() > 0)
		{
			localName = name;
		}
		
		if (localName.compareToIgnoreCase (PAA) == 0)
		{
			inPAA = false;
		}
	 }
	 
	 public void startElement(String namespaceURI, String localName,
		    String name, Attributes atts) throws SAXException 
	 {
		if (name.length() > 0)
		{
			localName = name;
		}
		
		// The checks are exclusive; an element matching none of the four names is ignored.
		if (localName.compareToIgnoreCase ("response") == 0) 
		{
  			for (int x = 0; x < atts.getLength(); ++x) 
			{
				if (atts.getQName(x).equalsIgnoreCase("error")) 
				{
					error = atts.getValue(x);
				} else if (atts.getQName(x).equalsIgnoreCase(STATUSMSG)) 
				{
					_statusmsg = atts.getValue(x);
				}
			 }
		 }
		else if (localName.compareToIgnoreCase (NRPCConnection.NRPC_CONNECTION) == 0)
		{
	 		for (int x = 0; x < atts.getLength(); ++x) 
			{
	 			if (atts.getQName(x).equalsIgnoreCase(PATH)) 
				{
	 				_path = atts.getValue(x);
	 			} 
				else if (atts.getQName(x).equalsIgnoreCase(NRPCConnection.NRPC_LAST_MODIFIED))
				{ 
					lastModified = atts.getValue(x);
				}
			}
	   	 }
		 else if (localName.compareToIgnoreCase (PAA) == 0)
		 {
	    	 inPAA = true;
	    	 for (int x = 0; x < atts.getLength(); ++x) 
			 {
	    		 if (atts.getQName(x).equalsIgnoreCase(NRPCConnection.NRPC_LAST_MODIFIED)) 
				 { 
	    			lastModified = atts.getValue(x);
	    		 }
	    	 }
	     }
		 else if (localName.compareToIgnoreCase (NRPCReDirectHandler.REDIRECT_REQUEST) == 0)
		 {
	 		for (int x = 0; x < atts.getLength(); ++x) 
			{
	 			if (atts.getQName(x).equalsIgnoreCase(NRPCReDirectHandler.REDIRECT_URL)) 
				{
	 				_szURL = atts.getValue(x);
	 				// Only the first url attribute is taken.
	 				break;
	 			}
			}
	   	 } 		 
     }
}

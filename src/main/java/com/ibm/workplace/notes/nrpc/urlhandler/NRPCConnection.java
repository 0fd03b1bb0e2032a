/*
 * Serves nrpc URLs by turning each one into an XML provision request, sending it through the Notes
 * dispatcher service, and exposing the parsed reply as an input stream plus a last-modified time
 * and an HTTP-style response code. connect does all the work; getInputStream, getLastModified and
 * getDate call it lazily while the connected flag is still false. NotesDataReader parses the
 * reply: a path attribute names a file whose bytes become the body, a paa element supplies inline
 * text instead, and the error attribute is mapped to a response code. setIfModifiedSince must be
 * called before connect for its value to reach the request.
 */
package com.ibm.workplace.notes.nrpc.urlhandler;

import com.ibm.rcp.portal.http.util.HttpResponseCodeURLConnection;
import com.ibm.workplace.notes.nrpc.NotesNrpcLogger;
import com.ibm.workplace.notes.nrpc.NrpcPlugin;
import com.ibm.workplace.noteswc.NotesNativeCalls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

public class NRPCConnection extends URLConnection implements HttpResponseCodeURLConnection 
{
   InputStream inputStream;
   File	f;
   long lastModified = 0;
   long ifModifiedSince = 0;
   /**
    * Set only when a body was produced; while it is false, each accessor calls connect again.
    */
   boolean connected = false;   

   public  static final String NRPC_CONNECTION       = "provision";
   public  static final String NRPC_LAST_MODIFIED    = "lastModified";
   public  static final String NAME                 = "name";
   public  static final String TRUE                 = "true";
   public  static final String FALSE                = "false";
   public  static final String NRPC_CACHE_ENABLE    = "com.ibm.workplace.notes.nrpc.cache.enable";
   
   private int err = 0;
   /**
    * Starts at 200; connect resets it, then may change it to a mapped error code, 304 or 500.
    */
   private int responseCode = HttpURLConnection.HTTP_OK;
   /**
    * Holds the statusmsg attribute of the last parsed reply; empty until a reply is parsed.
    */
   private String responseString = "";


	public NRPCConnection(URL url) 
	{
		super(url);
	}
	
	/**
	 * Returns the statusmsg text of the last parsed reply, or an empty string before connect has
	 * parsed one.
	 */
	public String getHttpResponseMethod()
	{
		return responseString;
	}


	public void connect() throws IOException 
	{
 		// Later calls after a successful connect reuse the stream already built.
 		if(connected) 
 			return;
 		
 		// Reset on each attempt so the code from an earlier failed connect does not carry over
 		// into this one.
 		responseCode = HttpURLConnection.HTTP_OK;
 		err = 0;
 		
 		String urlString = getURLString(url);
 		
 		// The URL goes into a double-quoted XML attribute, so '&' is escaped first; doing it after
 		// the other replacements would turn '&quot;' into '&amp;quot;'. Example: a&b"c becomes
 		// a&amp;b&quot;c.
 		urlString = urlString.replaceAll("&","&amp;");
 		urlString = urlString.replace("\"", "&quot;").replace("<", "&lt;");
 				
 		try
 		{
			if( NotesNrpcLogger.get().isLoggable(Level.FINEST) )
			{
				String logString = "Creating InputStream for : " + urlString;
				NotesNrpcLogger.get().finest(logString);
			}	
			
		    // The caller's if-modified-since value travels as the lastModified attribute, and is 0
		    // when it was never set.
		    long currentIfModifiedSince = getIfModifiedSince();
		    String requestXML = "<request>" + 
	"<" + NRPC_CONNECTION + " " + NAME + "=" + "\"" + urlString + "\" " +
	     NRPC_LAST_MODIFIED + "=" + "\"" + currentIfModifiedSince + "\"" + 
        "></" + NRPC_CONNECTION + "></request>";
		    
		    if ( NotesNrpcLogger.get().isLoggable(Level.FINEST))
			{
		    	String logString = "Sending request to IPC: " + requestXML;
				NotesNrpcLogger.get().finest(logString);
		    }
		    // Two slots are handed to the dispatcher; only the first is parsed as the reply XML.
		    byte[][] resData = new byte[2][];
		    int numBytes;
		    
		 	// On a Notes version that fails this check, nothing is sent and resData[0] stays null.
		 	// The stream built from it then throws, and the catch below logs it and throws it on.
		 	if ( NotesNativeCalls.isCorrectNotesVersion() )
    		{
		 		numBytes = NrpcPlugin.getDefault().getNotesService().sendMessage(requestXML, resData);
		 		
		 		// A nonzero return is only logged; parsing still goes ahead with whatever resData
		 		// holds.
		 		if ( numBytes != 0)
		 		{
		 			if ( NotesNrpcLogger.get().isLoggable(Level.SEVERE))
	    			{	    		
			 			Object msgParams[] = new Object[2];
			 			msgParams[0] = Integer.toString(numBytes); 			
			 			msgParams[1] = urlString;
			 				    		
	    				NotesNrpcLogger.get().logp(Level.SEVERE, this.getClass().getName(), "connect", "err.get.caxml", msgParams);
	    			}
		 		}
    		}
		 	
		 	if( NotesNrpcLogger.get().isLoggable(Level.FINEST))
			{
		 		String logString = "Response from IPC: " + new String(resData[0]);
		 		new String(resData[1]);
		 		
				NotesNrpcLogger.get().finest(logString);
		 	} 		

		    ByteArrayInputStream resStream = new ByteArrayInputStream(resData[0]);
			NotesDataReader xmlProvision = new NotesDataReader(resStream);
			xmlProvision.Parse();
			String path;
			
			boolean newer = true;
			String xerr = xmlProvision.getError();
			responseString = xmlProvision.getMessage();
		
			if (xerr != null && xerr.length() > 0) 
			{
				// A non-numeric error value throws NumberFormatException, which ends in the catch
				// as a 500 IOException.
				err = Integer.parseInt(xerr);

				// The response code is never mapped for ".properties" URLs; for those it stays 200.
				if ( err != 0 && !urlString.endsWith(".properties"))
				{
					setHttpResponseCode(err);
					if ( NotesNrpcLogger.get().isLoggable(Level.SEVERE))
					{
						Object msgParams[] = new Object[2];
						msgParams[0] = xerr;
						msgParams[1] = urlString;
						NotesNrpcLogger.get().logp(Level.SEVERE, this.getClass().getName(), "connect", "err.get.caxml", msgParams);
					}
				}
			
			}
			
			String xlastModified = xmlProvision.getLastModified();
			
			// Caching is on unless the system property is set to something other than true,
			// ignoring case; when it is off, lastModified is 0 and newer stays true, so a file
			// path is always read.
			String enabled = System.getProperty (NRPC_CACHE_ENABLE, TRUE);

			if (enabled.equalsIgnoreCase ( TRUE ))
			{ 
				if( xlastModified != null && xlastModified.length() > 0) 
				{
					// Reset so that the value "0" falls into the not-modified branch below.
					lastModified = 0;

					if ( !(xlastModified.equals ("0")) )
					{

						// Expects a day name, two-digit day, month name, four-digit year, time and
						// zone, with English names; a parse failure goes to the catch and becomes
						// a 500 IOException.
						SimpleDateFormat d = 
							new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z",Locale.US);
						Date date = d.parse(xmlProvision.getLastModified());
						lastModified = date.getTime();
						
					}
					// Reached for the value "0" or a date at the epoch: the caller's own
					// if-modified-since time is reported back and the body is suppressed.
					if (lastModified == 0) 
					{
						lastModified = getIfModifiedSince();
						newer = false;    
						// Only replaces 200, so a code already set from the error attribute is
						// kept.
						if (responseCode == HttpURLConnection.HTTP_OK) 
						{
							NotesNrpcLogger.get().finest("Setting \"not different\" response code 304 for topology handler");
							responseCode = HttpURLConnection.HTTP_NOT_MODIFIED;
						}
					}
				}
				
			}
			else
			{
					
					lastModified = 0;
					
			}

			path = xmlProvision.getPath();
			

			if(path != null) 
			{
				// Example: cache on, reply lastModified "0" and any non-empty path: newer is
				// false, so the file is not opened, the body is empty and the code is 304.
				if(path.length() == 0 || !newer) 
				{
					inputStream = new ByteArrayInputStream(new byte[0]);
					if(NotesNrpcLogger.get().isLoggable(Level.FINEST)) 
					{
						String logString = "Returning empty input stream. path=\"" + path +
							"\" newer=\"" +	newer + "\"";
						NotesNrpcLogger.get().finest(logString);
					}
				} 
				else 
				{
					if ( NotesNrpcLogger.get().isLoggable(Level.FINEST))
					{
						String logString = "Provision path from Domino  : " + path;
						NotesNrpcLogger.get().finest(logString);
					}	
					
					f = new File(path);
		
					if(f.exists()) 
					{
						// The whole file is read into memory and the file is then deleted, so each
						// path can be consumed only once. A file that does not exist fails the connect.
						InputStream tempStream = new FileInputStream(f);
		    			int size = tempStream.available();     
		    			byte[] buffer = new byte[size];
		    			tempStream.read( buffer, 0, size);
					
						inputStream = new ByteArrayInputStream(buffer);
							
						tempStream.close();    	
						f.delete();
					}
					else
					{
						throw new FileNotFoundException(path);
					}
				}
				// Set for every non-null path, including the empty-body cases.
				connected = true;
			}
			else
			{
				if ((xmlProvision.getPAA () != null))
				{
					String xtext = xmlProvision.getPAA();

					// encoded with the platform default encoding
					byte[] b = xtext.getBytes();
					inputStream = new ByteArrayInputStream(b);
					connected = true;
				}
				else
				{
					// With no path and no paa text the body is empty, but connected stays false,
					// so the next accessor call sends the request again.
					inputStream = new ByteArrayInputStream(new byte[0]);
				}
			}
		} 
		catch (Exception e) 
		{
	        if(NotesNrpcLogger.get().isLoggable(Level.SEVERE)) 
			{
				Object msgParams[] = new Object[2];
				msgParams[0] = "";
				msgParams[1] = urlString;
				NotesNrpcLogger.get().logp(Level.SEVERE, this.getClass().getName(), "connect", "err.get.caxml", msgParams);
				NotesNrpcLogger.get().logp(Level.SEVERE, this.getClass().getName(), "connect", e.getMessage (), e);
			}
			// A failed connect is an internal error, and reaches the caller as an IOException.
			responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			// Non-IO exceptions are wrapped so callers see only IOException, with the original
			// kept as the cause.
			throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
		}
	 }

	public InputStream getInputStream() throws IOException 
	{
		if(!connected) 
			connect();
		return inputStream;
	}

	public long getLastModified() 
	{
		// Returns 0 if connecting throws an IOException.
		if(!connected) 
			try{ connect();} catch( IOException e ) { return 0; }
		 return lastModified;
	}

	public long getIfModifiedSince() 
	{
		return ifModifiedSince;
	}

	public void setIfModifiedSince(long ifModifiedSince) 
	{
		this.ifModifiedSince = ifModifiedSince;
	}

	public long getDate() 
	{
		if(!connected) 
			try{ connect();} catch( IOException e ) { return 0; }
		// Connects first, so a failed request gives 0 instead of an exception.
		return super.getDate();
	}

	/**
	 * Returns the text from the first occurrence of param up to the next '&', or null if param is
	 * absent. Example: query "a=1&name=x&b=2" with "name=" gives "name=x". A param matches only at
	 * the start of the query or right after '&', so "unid=" does not match inside "xunid=".
	 */
	private static String extractParam(String query, String param) 
	{
		String p = null; 
		// The '&' put before the query shifts it by one, so index is where param starts in query.
		int index = ("&" + query).indexOf("&" + param);
		if (index < 0) 
		{
			 // no param in this query string. Just ignore it
		}
		else 
		{
			// The param sits at the very start of the query, so the copy starts from the whole
			// query.
			if (index == 0) 
			{
	    	   p = new String(query);
			}
			else 
			{
			   p = query.substring(index);
			}
			
			// Cuts at the next '&'; when the param is the last one, p runs to the end of the
			// query.
			index = p.indexOf("&");
			if (index > 0) 
			{
			   p = p.substring(0, index);
			}
		}
		return p;	
	}
	public static String getURLString(URL url) 
	{
		StringBuffer u = new StringBuffer(3);
		
		u.append(url.getProtocol() + "://"); 
		if(url.getHost() != null) 
			u.append(url.getHost());
		
		u.append(url.getPath());
			
		if(url.getQuery() != null) 
		{ 
			String query = url.getQuery();
			boolean queryStarted = false;
		
			String params[] = new String[]{"name=", "unid=", "value=", "replicaID=", "file=", "AllPages="};
	
			for (int i = 0; i < params.length; i++) 
			{
				// Each listed parameter contributes only its first occurrence; later duplicates in
				// the query are ignored.
				String p = extractParam(query, params[i]);
				if (p != null) 
				{
					// The first kept parameter gets '?', later ones '&'; if none match, no '?' is
					// added.
					if (queryStarted == false) 
					{
						u.append("?");
					}
					else 
					{
						u.append("&");
					}
					queryStarted = true;
					u.append(p);
				}
			}
		}
		return(u.toString());
	}

	public int getHttpResponseCode() 
	{
	    return responseCode;
	}
	
	/**
	 * Maps the listed dispatcher error numbers to 401, 404 or 400 and any other nonzero value to
	 * 500; 0 leaves the code unchanged.
	 */
	private void setHttpResponseCode(int err) 
	{
		if ( err ==  582)
		{
			responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
		} 
		else if ( err ==  259 || err == 4103)
		{
			responseCode = HttpURLConnection.HTTP_NOT_FOUND;
		} 
		else if ( err == 14431 || err == 6235 || err == 1028 
				|| err == 6167 || err == 546)
		{
			responseCode = HttpURLConnection.HTTP_BAD_REQUEST;		
		} 
		else if ( err != 0)
		{
			responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		} 
	}

}

/*
 * Decides whether a link should be redirected by asking the Notes dispatcher service.
 * handleRequest screens the URL for a clnk=t marker in its query and only then calls
 * redirectRequest, which runs the IPC exchange on an Eclipse Job and blocks until it ends. The job
 * parses the reply with NotesDataReader and writes its verdict into the shared _status field,
 * which the caller then returns; _url, set by handleRequest, is the input the job reads. Result 0
 * keeps the original URL, 2 carries the URL from the reply and 1 means not handled.
 */
package com.ibm.workplace.notes.nrpc.urlhandler;

import com.ibm.rcp.portal.redirect.ReDirectHandler;
import com.ibm.rcp.portal.redirect.ReDirectStatus;
import com.ibm.workplace.notes.nrpc.NotesNrpcLogger;
import com.ibm.workplace.notes.nrpc.NrpcPlugin;
import com.ibm.workplace.noteswc.NotesNativeCalls;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/*
 * The ReDirectHandler  is called when there is a link in a page encountered.
 * The redirectRequest method of this class will be called on the link that contains
 * the string clnk=t or clnk%3dt.
 * 
 * The request then is sent to Domino where a logic to determine whether the page is
 * present on Domino or not decides whether it should redirect or not. The decision
 * to redirect may provide a hint with a redirect url. If there is no hint, the 
 * decision is to not redirect.
 * 
 **/


public class NRPCReDirectHandler implements ReDirectHandler 
{
	public  static final String REDIRECT_REQUEST 	 = "redirect";
	public  static final String REDIRECT_URL 	   	 = "url";
    private static final String CAI_LINK_ENC_URL     = "clnk%3dt";
    private static final String CAI_LINK_URL         = "clnk=t";
	
	/**
	 * Written by handleRequest and by the job thread; the join in redirectRequest orders the job's
	 * write before the final read.
	 */
	private ReDirectStatus _status = null;
	/**
	 * Input to the job; it must be set before redirectRequest runs.
	 */
	private URL _url = null;
	
	public ReDirectStatus handleRequest (URL url)
	{
		// 1 = not handled
		_status = new ReDirectStatus(1);
		_status.setUrl(url);
		_url = url;
		
		if ( NotesNrpcLogger.get().isLoggable(Level.FINEST))
		{
			String logString = "Enter ReDirectHandler handleRequest URL: " + url;
			NotesNrpcLogger.get().finest(logString);
		}	

		/* 
         * CAI Connectivity requests could 
         * either be clnk=t or clnk%3dt 
         */
	    if (url != null && url.getQuery () != null) 
		{
		    // Lowercased so the markers match in any case, for example CLNK%3DT.
		    String query = url.getQuery().toLowerCase();
			// A plain substring test, so the marker may appear anywhere in the query, even inside
			// another parameter's value.
			if ( (query.indexOf(CAI_LINK_ENC_URL) >= 0 ) || (query.indexOf(CAI_LINK_URL) >= 0))
			{
		    	_status = redirectRequest();
			}
		    
		    if (NotesNrpcLogger.get().isLoggable(Level.FINEST)) 
		    {
				String logString = "Redirect URL: " + _status.getRedirectUrl ();
				NotesNrpcLogger.get().finest(logString);
				logString = "Redirect Status: " + _status.getResult (); 
				NotesNrpcLogger.get().finest(logString);
			}
	   } 
	   else 
	   {
			// A null URL, or one with no query, keeps the not-handled status built above.
			if (NotesNrpcLogger.get().isLoggable(Level.FINEST)) 
			{
				String logString = "Problem with URL. Does not contain query hence NOT_HANDLED, URL: " + url;
				NotesNrpcLogger.get().finest(logString);
			}
		}
	    
	    return _status;  
	}

	/**
	 * Runs the request on a Job but joins it, so the call is synchronous; it returns whatever
	 * _status holds when the job ends or the wait is interrupted.
	 */
	public ReDirectStatus redirectRequest ()
	{
		Job job = new Job("Redirect Job") 
		{
			protected IStatus run(IProgressMonitor monitor)
			{
				int numBytes = 0;
				Object msgParams[] = null;

				// Applies the same parameter filtering and XML escaping as a provision request.
				String urlString = NRPCConnection.getURLString(_url);

		 		urlString = urlString.replaceAll("&","&amp;");
		 		urlString = urlString.replace("\"", "&quot;").replace("<", "&lt;");
				try
				{
				    String requestXML = "<request><" + REDIRECT_REQUEST + " " + REDIRECT_URL + "=" 
					+ "\"" + urlString + "\"></" + REDIRECT_REQUEST + "></request>";
				    
				    if (NotesNrpcLogger.get().isLoggable(Level.FINEST))
					{
				    	String logString = "Sending request to IPC: " + requestXML;
						NotesNrpcLogger.get().finest(logString);
				    }
				    byte[][] resData = new byte[2][];
				    
					if ( NotesNativeCalls.isCorrectNotesVersion() )
		    		{
				 		numBytes = NrpcPlugin.getDefault().getNotesService().sendMessage(requestXML, resData);
				 		
				 		// A nonzero return is only logged; the reply is parsed regardless.
				 		if ( numBytes != 0)
				 		{
				 			if ( NotesNrpcLogger.get().isLoggable(Level.SEVERE))
			    			{	    		
					 			msgParams = new Object[2];
					 			msgParams[0] = Integer.toString(numBytes); 			
					 			msgParams[1] = urlString;
								
			    				NotesNrpcLogger.get().logp(Level.SEVERE, this.getClass().getName(), "connect", 
			    						"err.get.caxml", msgParams);
			    			}
				 		}
		    		}
				 	
				 	if ( NotesNrpcLogger.get().isLoggable(Level.FINEST))
					{
				 		String logString = "Response from IPC: " + new String(resData[0]);
						NotesNrpcLogger.get().finest(logString);
				 	}
				    ByteArrayInputStream resStream = new ByteArrayInputStream(resData[0]);
				    
					NotesDataReader xmlRedirect = new NotesDataReader(resStream);
					xmlRedirect.Parse();
					String xurl = xmlRedirect.getURL();
					String xerr = xmlRedirect.getError();
					
					if ( NotesNrpcLogger.get().isLoggable(Level.FINEST))
					{
						String logString = "Redirect XML Parse URL: " + xurl;
						NotesNrpcLogger.get().finest(logString);
						logString = "Redirect XML Parse Status: " + xerr ;
				        NotesNrpcLogger.get().finest(logString);
					}
				
					// A missing or empty error attribute counts as 0, so the outcome is success
					// with the original URL.
					int err = 0;
					if (xerr != null && xerr.length() > 0)
					{
						 // A non-numeric error throws and is caught below, leaving _status as it
						 // was before the job.
						 err = Integer.parseInt(xerr);
					}
					
			        if (err == 0)
			        {
	                    // 0 = success
	                    _status = new ReDirectStatus(0);
	                    _status.setUrl(_url);
			        }
	                else if (err == 14443)
	                {
	                	// Redirect URL found
	                	_status = new ReDirectStatus(2);
	                    // A null or malformed URL in the reply throws MalformedURLException; the
	                    // catch leaves _status at its earlier value, which after handleRequest is
	                    // the not-handled status.
	                    _status.setUrl(new URL(xurl));
	                }
	                else
	                {
	                	// 1 = not handled
	                	_status = new ReDirectStatus(1);
	                    _status.setUrl(_url);
	                }
				} 
				catch (Exception e) 
				{
			        if(NotesNrpcLogger.get().isLoggable(Level.SEVERE)) 
			        {
						 NotesNrpcLogger.get().logp(Level.SEVERE, this.getClass().getName(), "redirect", 
							 e.getMessage (), e);
			        }
				}
				
				// Always OK, so failures reach the caller only through _status.
				return Status.OK_STATUS;
			}
		};
		
		job.schedule();
		try 
		{
			job.join();
		} catch (InterruptedException e) 
		{
	        // On interruption the job may still be running, so the returned status can be the
	        // earlier not-handled one.
	        if(NotesNrpcLogger.get().isLoggable(Level.SEVERE)) 
	        {
				 NotesNrpcLogger.get().logp(Level.SEVERE, this.getClass().getName(), "redirect", 
					 e.getMessage (), e);
	        }
		}		
		return _status;
	}
}

package com.ibm.workplace.notes.nrpc;

import java.util.logging.Logger;

/**
 * Provides a Logger that can used to log messages from the NRPC plugin.
 * Note: do not directly use System.out to log anything. 
 */
public class NotesNrpcLogger
{
	private static final Logger _logger;

	/** Create the Logger for the package. Note: the package name
	 * does not really matter, but a proper convention is to use the
	 * package that the class resides in. This also should resolve
	 * to the name of the plugin.
	 */
	static
	{
    	// The second argument names the resource bundle that the message keys passed to logp, such
    	// as "err.get.caxml", are looked up in.
    	_logger = Logger.getLogger(NotesNrpcLogger.class.getPackage().getName(), 
    		"com.ibm.workplace.notes.nrpc.nrpc");
	}
	
	private NotesNrpcLogger(){}
	
	/**
	 * 
	 * @return a Logger 
	 */
	public static final Logger get()
	{
		return _logger;
	}
}

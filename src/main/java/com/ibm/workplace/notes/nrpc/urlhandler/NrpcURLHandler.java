/*
 * Acts as the OSGi URL stream handler for nrpc URLs, creating one NRPCConnection per
 * openConnection call. The connection class is looked up by name once and cached, and its URL
 * constructor is called by reflection. Every reflection failure, including an exception thrown by
 * the constructor, is logged at FINEST and turned into a null return rather than an IOException.
 */
package com.ibm.workplace.notes.nrpc.urlhandler;

import com.ibm.workplace.notes.nrpc.NotesNrpcLogger;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;

import org.osgi.service.url.AbstractURLStreamHandlerService;

/**
 * Sets up the URL handler for the Notes route.
 */
public class NrpcURLHandler
    extends AbstractURLStreamHandlerService 
{
   /**
    * Static, so the lookup is shared by every handler instance; it stays null until the first
    * successful lookup.
    */
   private static Class nrpcClass = null;

	public NrpcURLHandler()
    {
	}	
	
	public URLConnection openConnection(URL url) throws IOException 
	{
		try 
		{
			if (nrpcClass == null )
			{
				nrpcClass = Class.forName("com.ibm.workplace.notes.nrpc.urlhandler.NRPCConnection");
			}
			
			if (nrpcClass == null )
			{
				return null;
			}

			Class[] args = new Class[1];
			Constructor  constructor;		
			args[0] = Class.forName("java.net.URL");
			constructor = nrpcClass.getConstructor(args);
			
			if (constructor == null)
			{
			    return null;
			}   
			
			// An exception from the NRPCConnection constructor arrives wrapped in
			// InvocationTargetException and is handled below.
			URLConnection conn = (URLConnection) constructor.newInstance(url); 	 			

			if (conn != null)
			{
				if ( NotesNrpcLogger.get().isLoggable(Level.FINEST))
				{						
					  NotesNrpcLogger.get().finest("Got the NRPCConnection instance via Java Reflection");
				}		
			}	
			
			return conn;
			
		} 
		catch (IllegalArgumentException e)
		{
		      if(NotesNrpcLogger.get().isLoggable(Level.FINEST)) 
		      {
					NotesNrpcLogger.get().finest("NrpcURLHandler Exception : " + e.getMessage ()); 
		      }	
		      return null;
		} 
		catch (InvocationTargetException e)
		{
		      if(NotesNrpcLogger.get().isLoggable(Level.FINEST)) 
		      {
					NotesNrpcLogger.get().finest("NrpcURLHandler Exception : " + e.getMessage ()); 
		      }	
		      return null;			   	
		} 
		catch (SecurityException e)
		{
		      if(NotesNrpcLogger.get().isLoggable(Level.FINEST)) 
		      {
					NotesNrpcLogger.get().finest("NrpcURLHandler Exception : " + e.getMessage ()); 
		      }	
		      return null;			   
		} 
		catch (NoSuchMethodException e)
		{
		      if(NotesNrpcLogger.get().isLoggable(Level.FINEST)) 
		      {
					NotesNrpcLogger.get().finest("NrpcURLHandler Exception : " + e.getMessage ()); 
		      }	
		      return null;			   
		}
		catch (ClassNotFoundException e)
		{
		      if(NotesNrpcLogger.get().isLoggable(Level.FINEST)) 
		      {
					NotesNrpcLogger.get().finest("NrpcURLHandler Exception : " + e.getMessage ()); 
		      }	
		      return null;
		} 
		catch (IllegalAccessException e)
		{
		      if(NotesNrpcLogger.get().isLoggable(Level.FINEST)) 
		      {
					NotesNrpcLogger.get().finest("NrpcURLHandler Exception : " + e.getMessage ()); 
		      }	
		      return null;			   
		} 
		catch (InstantiationException e)
		{
		      if(NotesNrpcLogger.get().isLoggable(Level.FINEST)) 
		      {
					NotesNrpcLogger.get().finest("NrpcURLHandler Exception : " + e.getMessage ()); 
		      }	
		      return null;					   	
		} 
		
	}
	
}

package com.ibm.workplace.notes.nrpc;

import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.workplace.notes.nrpc.urlhandler.NrpcURLHandler;

import java.util.Hashtable;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The Notes route is a singleton.
 */
public class NrpcPlugin extends AbstractUIPlugin {

	//The shared instance.
	private static NrpcPlugin plugin;

	BundleContext m_context;
	
	private IDispatcherService notesService;
	
	private ServiceTracker notesServiceTracker;
	
	/**
	 * The constructor.
	 */
	public NrpcPlugin() {
		super();
		plugin = this;
	}

	/**
	 * This method is called upon plug-in activation.
	 * 
	 * The plugin begins listening for the following URLs-
	 * nrpc://
	 * Nrpc://
	 * 
	 */
	public void start(BundleContext p_context) throws Exception 
	{
		//Save the BundleContext for later use
		m_context = p_context;
		
		// The context is stored before super.start so that anything reaching getNotesService
		// during startup finds it set.
		super.start(p_context);

		Hashtable<String, String[]> ht = 
			new Hashtable<String, String[]>(1);
		ht.put(URLConstants.URL_HANDLER_PROTOCOL, new String[]
		 	{ "nrpc", "Nrpc"}); 
		// Registering under both spellings makes URLs with the scheme written either way reach
		// this handler.
		p_context.registerService(URLStreamHandlerService.class.getName(), 
			new NrpcURLHandler(), ht);

	}

	/**
	 * This method is called when the plug-in is stopped.
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// After stop, getDefault returns null, so callers that reach into the plugin then will
		// fail on that null.
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 */
	public static NrpcPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in 
	 * relative path. 
	 *
	 * @param path The path
	 * @return The image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin("com.ibm.workplace.notes.nrpc", path);
	}

	/**
	 * Gets the Notes dispatcher service
	 * 
	 * @return the dispatcher service
	 */
    public IDispatcherService getNotesService()
    {
    	// The tracker is opened once and its service cached. If no dispatcher is registered yet,
    	// null is cached, and the lookup is retried on the next call.
    	if ( null == notesService) 
    	{
	    	if ( null == notesServiceTracker)
	    	{
	    		notesServiceTracker =
	    			new ServiceTracker(m_context, IDispatcherService.class.getName(), null);
	    		notesServiceTracker.open();
	    	}
	    	notesService = (IDispatcherService)notesServiceTracker.getService();
	    	return notesService;
    	} 
    	else
		{
			return notesService;
		}		
	}
	
	
}

// Stands in for the host application that loads the plug-in: starts an embedded Equinox
// framework, starts the plug-in in it, registers a FolderDispatcherService on a folder as the
// dispatcher service, and opens each URL given.
// Usage: NrpcHost folder url...
package com.ibm.workplace.notes.host;

import com.ibm.rcp.portal.http.util.HttpResponseCodeURLConnection;
import com.ibm.rcp.portal.redirect.ReDirectStatus;
import com.ibm.workplace.notes.ipc.FolderDispatcherService;
import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.workplace.notes.nrpc.NrpcPlugin;
import com.ibm.workplace.notes.nrpc.urlhandler.NRPCReDirectHandler;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.core.internal.jobs.JobManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class NrpcHost
{
	public static void main(String[] args) throws Exception
	{
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("nrpc-host").toString());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		NrpcPlugin plugin = new NrpcPlugin();
		plugin.start(context);
		context.registerService(IDispatcherService.class, new FolderDispatcherService(new File(args[0])), null);

		for (int i = 1; i < args.length; i++)
		{
			URL url = new URL(args[i]);
			if (url.getProtocol().equalsIgnoreCase("nrpc"))
			{
				URLConnection conn = url.openConnection();
				byte[] body = conn.getInputStream().readAllBytes();
				HttpResponseCodeURLConnection http = (HttpResponseCodeURLConnection) conn;
				System.out.println(url + " -> " + http.getHttpResponseCode() + " \"" + http.getHttpResponseMethod()
					+ "\", last modified " + conn.getLastModified() + ", body:");
				System.out.println(new String(body));
				URLConnection again = url.openConnection();
				again.setIfModifiedSince(conn.getLastModified());
				again.connect();
				System.out.println(url + " if modified since " + conn.getLastModified() + " -> "
					+ ((HttpResponseCodeURLConnection) again).getHttpResponseCode());
			}
			else
			{
				ReDirectStatus status = new NRPCReDirectHandler().handleRequest(url);
				System.out.println(url + " -> result " + status.getResult() + ", " + status.getRedirectUrl());
			}
		}

		plugin.stop(context);
		framework.stop();
		framework.waitForStop(10000);
		// The jobs runtime is on the class path here, not a bundle: end its workers as stopping
		// that bundle would.
		JobManager.shutdown();
	}
}

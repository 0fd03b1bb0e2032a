package com.ibm.workplace.notes.nrpc;

import com.ibm.workplace.notes.ipc.IDispatcherService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Does the host application's part for each test: starts an embedded Equinox framework and
 * starts the plug-in with its BundleContext, as the host does for a Bundle-Activator.
 */
public abstract class HostedPluginTest
{
	/**
	 * Started in startHost and stopped in stopHost, so each test gets its own framework.
	 */
	protected Framework framework;
	protected NrpcPlugin plugin;
	protected final List<String> requests = new ArrayList<String>();
	private String replyXML;

	@Before
	public void startHost() throws Exception
	{
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/osgi-test");
		// Wipes target/osgi-test when the framework first initializes, so state from an earlier
		// run does not carry over.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Takes the first FrameworkFactory on the class path. With none, next() throws and every
		// test fails here.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		plugin = new NrpcPlugin();
		plugin.start(framework.getBundleContext());
	}

	@After
	public void stopHost() throws Exception
	{
		// A test may already have stopped the plug-in, as NrpcPluginTest does, so it is not
		// stopped twice.
		if (NrpcPlugin.getDefault() != null)
		{
			plugin.stop(framework.getBundleContext());
		}
		framework.stop();
		framework.waitForStop(10000);
	}

	/**
	 * Sets the reply of a test's own dispatcher, registered on the first call, which records each
	 * request it is sent.
	 */
	protected void reply(String xml)
	{
		// A null replyXML means no dispatcher is registered yet. Later calls only swap the reply,
		// because the lambda reads the field at call time.
		if (replyXML == null)
		{
			framework.getBundleContext().registerService(IDispatcherService.class, (request, response) -> {
				requests.add(request);
				response[0] = replyXML.getBytes(StandardCharsets.UTF_8);
				response[1] = new byte[0];
				return 0;
			}, null);
		}
		replyXML = xml;
	}
}

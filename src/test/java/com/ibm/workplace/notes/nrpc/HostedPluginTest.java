package com.ibm.workplace.notes.nrpc;

import java.util.HashMap;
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
	protected Framework framework;
	protected NrpcPlugin plugin;

	@Before
	public void startHost() throws Exception
	{
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/osgi-test");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		plugin = new NrpcPlugin();
		plugin.start(framework.getBundleContext());
	}

	@After
	public void stopHost() throws Exception
	{
		if (NrpcPlugin.getDefault() != null)
		{
			plugin.stop(framework.getBundleContext());
		}
		framework.stop();
		framework.waitForStop(10000);
	}
}

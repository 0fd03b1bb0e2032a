/*
 * Checks that starting the plug-in lets nrpc URLs open as NRPCConnection, and that stopping it
 * clears the default instance.
 */
package com.ibm.workplace.notes.nrpc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.workplace.notes.nrpc.urlhandler.NRPCConnection;

import java.net.URL;

import org.junit.Test;

public class NrpcPluginTest extends HostedPluginTest
{
	@Test
	public void startRegistersTheNrpcHandlerAndStopEndsThePlugin() throws Exception
	{
		assertTrue(new URL("nrpc://server/apps.nsf/a.txt").openConnection() instanceof NRPCConnection);
		// With getDefault null afterwards, stopHost skips a second stop.
		plugin.stop(framework.getBundleContext());
		assertNull(NrpcPlugin.getDefault());
	}
}

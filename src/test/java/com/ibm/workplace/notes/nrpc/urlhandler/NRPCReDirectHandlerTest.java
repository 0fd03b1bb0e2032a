package com.ibm.workplace.notes.nrpc.urlhandler;

import static org.junit.Assert.assertEquals;

import com.ibm.workplace.notes.nrpc.HostedPluginTest;

import java.net.URL;

import org.junit.Test;

public class NRPCReDirectHandlerTest extends HostedPluginTest
{
	@Test
	public void links() throws Exception
	{
		reply("<response error=\"0\"/>");
		URL link = new URL("http://server/apps.nsf/old?clnk=t");
		assertEquals(0, new NRPCReDirectHandler().handleRequest(link).getResult());
		assertEquals(1, requests.size());
	}
}

package com.ibm.workplace.notes.nrpc.urlhandler;

import static org.junit.Assert.assertEquals;

import com.ibm.workplace.notes.nrpc.HostedPluginTest;
import com.ibm.workplace.notes.nrpc.NotesNrpcLogger;

import java.net.URL;
import java.util.logging.Level;

import org.junit.Test;

public class NRPCConnectionTest extends HostedPluginTest
{
	private static NRPCConnection open(String url) throws Exception
	{
		NRPCConnection conn = (NRPCConnection) new URL(url).openConnection();
		conn.connect();
		return conn;
	}

	private static String body(NRPCConnection conn) throws Exception
	{
		return new String(conn.getInputStream().readAllBytes());
	}

	@Test
	public void readingAURL() throws Exception
	{
		reply("<response error=\"0\"><paa>a &amp; b</paa></response>");
		assertEquals("a & b", body(open("nrpc://server/apps.nsf/a.xml")));
	}

	@Test
	public void errors() throws Exception
	{
		NotesNrpcLogger.get().setLevel(Level.OFF);
		try
		{
			reply("<response error=\"582\"><provision path=\"\"/></response>");
			assertEquals(401, open("nrpc://server/apps.nsf/a.txt").getHttpResponseCode());
		}
		finally
		{
			NotesNrpcLogger.get().setLevel(null);
		}
	}

	@Test
	public void getURLStringMatchesAParameterOnlyAtTheStartOrAfterAnAmpersand() throws Exception
	{
		assertEquals("nrpc://server/apps.nsf/a?name=b",
			NRPCConnection.getURLString(new URL("nrpc://server/apps.nsf/a?filename=x.txt&name=b")));
	}
}

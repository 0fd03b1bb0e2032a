/*
 * Feeds NRPCReDirectHandler fixed dispatcher replies and checks the status result, the redirect
 * URL and the requests sent.
 */
package com.ibm.workplace.notes.nrpc.urlhandler;

import static org.junit.Assert.assertEquals;

import com.ibm.rcp.portal.redirect.ReDirectStatus;
import com.ibm.workplace.notes.nrpc.HostedPluginTest;

import java.net.URL;

import org.junit.Test;

public class NRPCReDirectHandlerTest extends HostedPluginTest
{
	private static void assertStatus(int result, String redirectUrl, String link) throws Exception
	{
		ReDirectStatus status = new NRPCReDirectHandler().handleRequest(new URL(link));
		assertEquals(result, status.getResult());
		assertEquals(new URL(redirectUrl), status.getRedirectUrl());
	}

	@Test
	public void links() throws Exception
	{
		reply("<response error=\"0\"/>");
		assertStatus(0, "http://server/apps.nsf/old?clnk=t", "http://server/apps.nsf/old?clnk=t");
		// The first request is expected to carry the link without its clnk query.
		assertEquals("<request><redirect url=\"http://server/apps.nsf/old\"></redirect></request>", requests.get(0));

		reply("<response error=\"14443\"><redirect url=\"http://server/apps.nsf/new\"/></response>");
		// Error 14443 with a redirect element is expected to give result 2 and the new URL.
		assertStatus(2, "http://server/apps.nsf/new", "http://server/apps.nsf/old?OpenDocument&clnk%3dt");

		reply("<response error=\"4103\"/>");
		assertStatus(1, "http://server/apps.nsf/old?OpenDocument&clnk=t", "http://server/apps.nsf/old?OpenDocument&clnk=t");

		// With no query, the link is expected to give result 1 without a request, so only three
		// are recorded.
		assertStatus(1, "http://server/apps.nsf/old", "http://server/apps.nsf/old");
		assertEquals(3, requests.size());
	}
}

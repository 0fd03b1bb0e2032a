/*
 * Exercises NRPCConnection inside the host set up by HostedPluginTest. The dispatcher is either a
 * FolderDispatcherService over a temporary folder or a fixed XML reply set through reply. Each
 * test opens nrpc URLs and checks the body, last-modified time and HTTP code the connection
 * reports.
 */
package com.ibm.workplace.notes.nrpc.urlhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.workplace.notes.ipc.FolderDispatcherService;
import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.workplace.notes.nrpc.HostedPluginTest;
import com.ibm.workplace.notes.nrpc.NotesNrpcLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NRPCConnectionTest extends HostedPluginTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static NRPCConnection open(String url, long ifModifiedSince) throws Exception
	{
		NRPCConnection conn = (NRPCConnection) new URL(url).openConnection();
		conn.setIfModifiedSince(ifModifiedSince);
		conn.connect();
		return conn;
	}

	private static String body(NRPCConnection conn) throws Exception
	{
		return new String(conn.getInputStream().readAllBytes());
	}

	private File file(String name, String text) throws Exception
	{
		File file = new File(folder.getRoot(), "server/apps.nsf/" + name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		// A whole number of seconds, so the time survives the dispatcher's second-precision date
		// and can be compared exactly.
		file.setLastModified(1700000000000L);
		return file;
	}

	@Test
	public void readingAURL() throws Exception
	{
		framework.getBundleContext().registerService(IDispatcherService.class,
			new FolderDispatcherService(folder.getRoot()), null);
		file("a.txt", "hello");
		file("b.xml", "<b/>");

		NRPCConnection conn = open("nrpc://server/apps.nsf/a.txt", 0);
		assertEquals("hello", body(conn));
		// a.txt arrives as a temporary copy named by a provision path, and the file in f is
		// expected to be gone once the body is read.
		assertFalse(conn.f.exists());
		assertEquals(1700000000000L, conn.getLastModified());

		conn = open("nrpc://server/apps.nsf/b.xml", 0);
		// The dispatcher sends .xml files inline as paa text, so no file is expected.
		assertNull(conn.f);
		assertEquals("<b/>", body(conn));
		assertEquals(1700000000000L, conn.getLastModified());

		// The file is not newer than this time, so the dispatcher answers with an empty path and
		// lastModified 0, which is expected as 304 with an empty body.
		conn = open("nrpc://server/apps.nsf/a.txt", 1700000000000L);
		assertEquals(304, conn.getHttpResponseCode());
		assertEquals("", body(conn));

		// With the cache property false, the same conditional request is expected to give 200 and
		// no last-modified time.
		System.setProperty(NRPCConnection.NRPC_CACHE_ENABLE, "false");
		try
		{
			conn = open("nrpc://server/apps.nsf/a.txt", 1700000000000L);
			assertEquals(200, conn.getHttpResponseCode());
			assertEquals(0, conn.getLastModified());
		}
		finally
		{
			System.clearProperty(NRPCConnection.NRPC_CACHE_ENABLE);
		}
	}

	@Test
	public void paaTextArrivingInSeveralChunksIsKeptWhole() throws Exception
	{
		// A SAX parser may report the text around &amp; in separate characters calls, yet the body
		// must be the whole decoded text.
		reply("<response error=\"0\"><paa>a &amp; b</paa></response>");
		assertEquals("a & b", body(open("nrpc://server/apps.nsf/a.xml", 0)));
	}

	@Test
	public void errors() throws Exception
	{
		// Each pair is a dispatcher error number and the HTTP code expected for it; 1 is none of
		// the others and expects 500.
		int[][] codes = {{582, 401}, {259, 404}, {6235, 400}, {1, 500}};
		for (int[] code : codes)
		{
			reply("<response error=\"" + code[0] + "\" statusmsg=\"denied\"><provision path=\"\"/></response>");
			NRPCConnection conn = open("nrpc://server/apps.nsf/a.txt", 0);
			assertEquals(code[1], conn.getHttpResponseCode());
			assertEquals("denied", conn.getHttpResponseMethod());
		}
		// The reply still carries error 1 from the loop's last pass, yet a .properties URL is
		// expected to give 200.
		assertEquals(200, open("nrpc://server/apps.nsf/a.properties", 0).getHttpResponseCode());

		final List<String> logged = new ArrayList<String>();
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				logged.add(new SimpleFormatter().formatMessage(record));
			}
			public void flush() {}
			public void close() {}
		};
		NotesNrpcLogger.get().addHandler(handler);
		try
		{
			reply("<response error=\"582\"><provision path=\"\"/></response>");
			open("nrpc://server/apps.nsf/a.txt", 0);
			// One error reply is expected to log once, with both the error number and the URL in
			// the message.
			assertEquals(1, logged.size());
			assertTrue(logged.get(0), logged.get(0).contains("582") && logged.get(0).contains("nrpc://server/apps.nsf/a.txt"));

			NotesNrpcLogger.get().setLevel(Level.OFF);
			assertEquals(401, open("nrpc://server/apps.nsf/a.txt", 0).getHttpResponseCode());
			assertEquals(1, logged.size());
		}
		finally
		{
			NotesNrpcLogger.get().removeHandler(handler);
			NotesNrpcLogger.get().setLevel(null);
		}
	}

	@Test
	public void aFailedOpenThrowsAndIs500() throws Exception
	{
		// reply has not been called yet, so no dispatcher is registered; the open is expected to
		// throw and leave the code at 500.
		NRPCConnection conn = (NRPCConnection) new URL("nrpc://server/apps.nsf/a.txt").openConnection();
		try
		{
			conn.getInputStream();
			fail("no dispatcher");
		}
		catch (IOException e)
		{
			assertEquals(500, conn.getHttpResponseCode());
		}

		// The path names a file that was never created, so opening is expected to fail with
		// FileNotFoundException.
		reply("<response error=\"0\"><provision path=\"" + new File(folder.getRoot(), "gone") + "\"/></response>");
		try
		{
			open("nrpc://server/apps.nsf/a.txt", 0);
			fail("missing file");
		}
		catch (FileNotFoundException e)
		{
		}
	}

	@Test
	public void getURLStringKeepsTheListedParametersInTheirOrder() throws Exception
	{
		// Only name and unid are expected to stay, as name then unid, although the query gives
		// unid first.
		assertEquals("nrpc://server/apps.nsf/v?name=N&unid=U",
			NRPCConnection.getURLString(new URL("nrpc://server/apps.nsf/v?b=2&unid=U&x=1&name=N")));
		assertEquals("nrpc://server/apps.nsf/a?name=b",
			NRPCConnection.getURLString(new URL("nrpc://server/apps.nsf/a?filename=x.txt&name=b")));
	}
}

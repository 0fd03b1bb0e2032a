// Stands in for the host application's dispatcher and the server behind it: answers provision and
// redirect requests from the files of a folder. A URL maps to the file <folder>/<host><path>.
package com.ibm.workplace.notes.ipc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class FolderDispatcherService implements IDispatcherService
{
	private final File folder;

	public FolderDispatcherService(File folder)
	{
		this.folder = folder;
	}

	public int sendMessage(String request, byte[][] response)
	{
		String reply;
		try
		{
			Element element = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement().getFirstChild();
			reply = element.getTagName().equals("redirect")
				? redirect(element.getAttribute("url"))
				: provision(element.getAttribute("name"), Long.parseLong(element.getAttribute("lastModified")));
		}
		catch (Exception e)
		{
			reply = response(500, "Bad request: " + e, "");
		}
		response[0] = reply.getBytes(StandardCharsets.UTF_8);
		response[1] = new byte[0];
		return 0;
	}

	private String provision(String url, long ifModifiedSince) throws Exception
	{
		String key = key(url);
		File file = new File(folder, key);
		if (!file.isFile())
		{
			return response(4103, "File not found: " + key, "<provision path=\"\"/>");
		}
		if (ifModifiedSince > 0 && file.lastModified() / 1000 <= ifModifiedSince / 1000)
		{
			return response(0, "", "<provision path=\"\" lastModified=\"0\"/>");
		}
		SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = format.format(new Date(file.lastModified()));
		if (key.endsWith(".xml"))
		{
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			return response(0, "", "<paa lastModified=\"" + date + "\">" + escape(text) + "</paa>");
		}
		File temp = File.createTempFile("nrpc", null);
		Files.copy(file.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return response(0, "", "<provision path=\"" + escape(temp.getPath()) + "\" lastModified=\"" + date + "\"/>");
	}

	private String redirect(String url) throws Exception
	{
		String key = key(url);
		if (new File(folder, key).isFile())
		{
			return response(0, "", "");
		}
		Properties redirects = new Properties();
		File file = new File(folder, "redirects.properties");
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				redirects.load(in);
			}
		}
		String target = redirects.getProperty(key);
		return target != null
			? response(14443, "", "<redirect url=\"" + escape(target) + "\"/>")
			: response(4103, "No page and no redirect for " + key, "");
	}

	private static String key(String url) throws Exception
	{
		URI uri = new URI(url);
		return uri.getHost() + uri.getPath();
	}

	private static String response(int error, String statusmsg, String content)
	{
		return "<response error=\"" + error + "\" statusmsg=\"" + escape(statusmsg) + "\">" + content + "</response>";
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

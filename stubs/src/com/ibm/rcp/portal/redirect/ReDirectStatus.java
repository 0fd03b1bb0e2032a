// Stands in for the host application's ReDirectStatus.
package com.ibm.rcp.portal.redirect;

import java.net.URL;

public class ReDirectStatus
{
	private final int result;
	private URL url;

	public ReDirectStatus(int result)
	{
		this.result = result;
	}

	public void setUrl(URL url)
	{
		this.url = url;
	}

	public URL getRedirectUrl()
	{
		return url;
	}

	public int getResult()
	{
		return result;
	}
}

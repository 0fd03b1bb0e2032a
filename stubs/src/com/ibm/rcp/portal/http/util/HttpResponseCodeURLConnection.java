// Stands in for the host application's HttpResponseCodeURLConnection.
package com.ibm.rcp.portal.http.util;

public interface HttpResponseCodeURLConnection
{
	int getHttpResponseCode();

	String getHttpResponseMethod();
}

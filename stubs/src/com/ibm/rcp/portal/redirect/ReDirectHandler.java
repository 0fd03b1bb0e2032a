// Stands in for the host application's ReDirectHandler.
package com.ibm.rcp.portal.redirect;

import java.net.URL;

public interface ReDirectHandler
{
	ReDirectStatus handleRequest(URL url);
}

// Stands in for the host application's dispatcher service interface.
package com.ibm.workplace.notes.ipc;

public interface IDispatcherService
{
	/**
	 * Sends an XML request. The reply's XML goes into response[0].
	 *
	 * @return 0, or an error number
	 */
	int sendMessage(String request, byte[][] response);
}

package com.nortevia.xdbe;

/**
Class for XDBE management
*/
public class XdspManager {
	
	private XdspManager() {
		// Default constructor is not allowed
	}

	/**
	 * Opens a new socket on each call, with no pooling. The caller owns the connection and must
	 * close it.
	 */
	public static XdspConnection getConnection(String svrip, int port, String user, String password, int timeout) throws 
		XdspException,
		XdspIOException,
		XdspServerNotAvailableException {
		
		// The native call takes timeout third, not in the order of this method's parameters.
		int sockid = XdspNative.connect(svrip, port, timeout, user, password);
		return new XdspConnection(sockid);
	}

}

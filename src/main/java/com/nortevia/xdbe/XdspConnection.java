package com.nortevia.xdbe;

/**
Class for xdbe connection
*/
public class XdspConnection {

	/**
	 * Set only by close. Once set, prepareStatement throws.
	 */
	private boolean is_closed = false;
	private int sockid = -1;

	/**
	 * Wraps a socket id from XdspNative.connect. Only package code creates it.
	 */
	XdspConnection(int sockid) {
		this.sockid = sockid;
	}

	/**
	Get id for socket
	@return socket id
	*/
	int getSockId() {
		return sockid;
	}

	/**
	Close XDBE connection
	*/
	public void close() throws XdspException {
    	XdspNative.close(sockid);	
		is_closed = true;
	}

	/**
	Check connection is closed or not.
	*/
	public boolean isClosed() throws XdspException {
		return is_closed;
	}

	/**
		make xdbe preparedStatement
		@return XdspPreparedStatement
	*/
	public XdspPreparedStatement prepareStatement(String xdmid, String dbmid, String env, String dbms) throws XdspException {
        if (is_closed) {
			throw new XdspException("Connection is closed");
        }

		return new XdspPreparedStatement(this, xdmid, dbmid, env, dbms);
	}
}

package com.nortevia.xdbe;

/**
connection context for XDBE consists of (pool name, connection)
*/

public class XdspConnectionContext {
	String completePoolName; 
	XdspConnection connection;

	XdspConnectionContext(String completePoolName, XdspConnection connection) {
		this.connection = connection;
		this.completePoolName = completePoolName;
	}

	/**
	Pool name for this context
	@return pool name
	*/
	public String getCompletePoolName() {
		return completePoolName;	
	}

	/**
	connoection for this context
	@return XdspConnection
	*/
	public XdspConnection getConnection() {
		return connection;	
	}
}

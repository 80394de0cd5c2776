package com.nortevia.xdbe;

/**
Class for Sync context to create Sync client objects
*/
public class XdspSyncContext {

	String completePoolName; 
	int handle;

	/**
	 * Package-private, so only code in this package creates contexts.
	 */
	XdspSyncContext(String completePoolName, int handle) {
		this.handle = handle;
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
	Handle of context
	@return handle id
	*/
	public int getHandle() {
		return handle;	
	}
}

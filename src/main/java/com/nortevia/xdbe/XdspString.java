package com.nortevia.xdbe;

/**
string data wrapper class
*/
class XdspString { 
	private String value  = null;

	XdspString() {
		value  = null;
	}

	XdspString(String value) {
		this.value = value;
	}
	
	/**
	Value for string data
	@return string data
	*/
	String getValue() {
		return value;
	}

	
}

package com.nortevia.xdbe;

/**
binary data wrapper class
*/
class XdspBin { 
	private byte[] value  = null;
	private int	   length = 0;

	/**
	 * Empty form: value is null and length is 0.
	 */
	XdspBin() {
		value  = null;
		length = 0;	
	}

	XdspBin(byte[] value, int length) {
		this.value  = value;
		this.length = length;	
	}
	
	/**
	Value for binary data
	@return binary data
	*/
	byte[] getValue() {
		return value;
	}

	/**
	Length for binary data
	@return length of binary data
	*/
	int getLength() {
		return length;
	}
	
}

package com.nortevia.xdbe;

/**
int data wrapper class
*/
class XdspInt { 
	private int value  = -1;

	XdspInt() {
		value  = -1;
	}

	XdspInt(int value) {
		this.value = value;
	}
	
	/**
	Value for interger
	@return integer value
	*/
	int getValue() {
		return value;
	}

	
}

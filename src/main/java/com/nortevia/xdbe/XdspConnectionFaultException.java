package com.nortevia.xdbe;

/**
exception class for xdbe server error messages
*/
public class XdspConnectionFaultException extends Exception {

	XdspConnectionFaultException(String arg) {
		super(arg);
	}
}

package com.nortevia.xdbe;

/**
Exception class indicates IO error
*/
public class XdspIOException extends XdspException	{

	XdspIOException(int code) {
		super(code);
	}

	XdspIOException(String msg) {
		super(msg);
	}

	XdspIOException(int code, String msg)	{
		super(code, msg);
	}	

	XdspIOException(int code, String msg1, String msg2)	{
		super(code, msg1, msg2);
	}

	/**
		get api error code
		@return error code (define of XDBE)
	*/
	public int getAPIErrorCode() {
		return super.getAPIErrorCode();
	}
}

package com.nortevia.xdbe;

/**
Exception class indicates  server errors 
*/
public class XdspServerNotAvailableException extends XdspServerException {
	XdspServerNotAvailableException(int code) {
		super(code);
	}

	XdspServerNotAvailableException(int code, String msg) {
		super(code, msg);
	}

	/**
	 * Joins the two messages inside one MESSAGE field. Example: code 5, "a", "b" gives "[SVR_ERROR
	 * CODE:5] [MESSAGE: a] [REASON:b]".
	 */
	XdspServerNotAvailableException(int code, String msg1, String msg2) {
		super(code, msg1 + "] [REASON:" + msg2);
	}

	/**
		get server error code
		@return error code (define of XDBE)
	*/
	public int getServerErrorCode() {
		return super.getServerErrorCode();
	}
}

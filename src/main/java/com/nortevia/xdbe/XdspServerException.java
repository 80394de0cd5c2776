package com.nortevia.xdbe;

/**
exception class for xdbe server error messages
*/
public class XdspServerException extends Exception {
	/**
	 * Server error code. It is set by every constructor.
	 */
	private int svr_code = 0;

	XdspServerException(int code) {
		super("[SVR_ERROR CODE: " + code + "]");
		svr_code = code;
	}

	XdspServerException(int code, String msg) {
		super("[SVR_ERROR CODE:" + code + "]" +
		" [MESSAGE: " + msg + "]");
		svr_code = code;
	}

	/**
		get server error code
		@return error code (define of XDBE)
	*/
	public int getServerErrorCode() {
		return svr_code;
	}
}

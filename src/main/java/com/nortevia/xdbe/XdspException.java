/*
 * Checked exception that formats an API error code and optional text into its message and keeps
 * the code for getAPIErrorCode; XdspIOException builds on these constructors.
 */
package com.nortevia.xdbe;

/**
exception class for client fatal error messages
*/
public class XdspException extends Exception  {

	private int api_code	= 0;

	XdspException(int code) {
		super("[API_ERROR CODE: " + code + "]");
		api_code = code;
	}

	XdspException(String msg) {
		super("[API_ERROR MESSAGE: " + msg + "]");
		// A message-only error stores -1 as its code.
		api_code = -1;
	}

	XdspException(int code, String msg)	{
		super("[API_ERROR CODE: " + code + "]" 
		+ " [REASON: " + msg + "]");
		api_code = code;
	}
	
	XdspException(int code, String msg1, String msg2)	{
		super("[API_ERROR CODE:" +code + "] [MESSAGE: " + msg1 +"]" + " [REASON:" + msg2 + "]");
		api_code = code;
	}
	
	XdspException(int ret_code, int code, String msg)	{
		super("[RETURN CODE:" +ret_code + "] [API_ERROR: " + code + "]" + " [REASON:" + msg + "]");
		// Only code is kept for getAPIErrorCode; ret_code appears only in the message text.
		api_code = code;
	}

	/**
		get api error code
		@return error code (define of XDBE)
	*/
	public int getAPIErrorCode()	{
		return api_code;
	}
}

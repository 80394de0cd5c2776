package com.nortevia.xdbe;

/**
 * api_code is -1 when the exception is built from a message alone, otherwise the code given to the
 * constructor.
 */
public class XdspException extends Exception
{
    private int api_code=0;
    
    XdspException(int code) {
        super("[API_ERROR CODE: " + code + "]");
        api_code = code;
    }
    
    XdspException(String msg) {
        super("[API_ERROR MESSAGE: " + msg + "]");
        api_code = -1;
    }
    
    XdspException(int code, String msg) {
        super("[API_ERROR CODE: " + code + "] [REASON: " + msg + "]");
        api_code = code;
    }
    
    XdspException(int code, String api_msg, String msg) {
        super("[API_ERROR CODE:" + code + "] [MESSAGE: " + api_msg + "] [REASON:" + msg + "]");
        api_code = code;
    }
    
    public int getAPIErrorCode() {
        return api_code;
    }
    
}

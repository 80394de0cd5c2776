package com.nortevia.xdbe;

/**
 * Caught before XdspException in XdbHelper, so this catch order must be kept or these handlers
 * become unreachable.
 */
public class XdspServerNotAvailableException extends XdspServerException
{
    XdspServerNotAvailableException(int code) {
        super(code);
    }
    
    XdspServerNotAvailableException(int code, String msg) {
        super(code, msg);
    }
    
    public int getServerErrorCode() {
        int rc;
        rc = super.getServerErrorCode();
        return rc;
    }
}

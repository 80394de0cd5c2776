package com.nortevia.xdbe;

/**
class for PreparedStatement like XDBE client
*/
public class XdspPreparedStatement {
	/**
	 * The connection is kept, but requests use only the socket id copied at construction.
	 */
	private XdspConnection con = null;
	private int sockid = -1;
	/**
	 * Always 0 here and passed to every native request.
	 */
	private int timeout = 0;
	private String dbmid = null;


	/**
	 * Resolves the dbmid once, at construction. All later requests reuse it on the same socket.
	 */
	XdspPreparedStatement(XdspConnection connection, String xdmid, String dbmid, String env, String dbms) throws XdspException {
		this.con = connection;
		this.sockid = connection.getSockId();
		this.timeout = 0;
		this.dbmid = XdspNative.get_dbmid(xdmid, dbmid, env, dbms);
	}	

	/**
	Encrypt source

	@param source source to encrypt.

	@exception XdspException Exception for XDBE

	@return encrypted source
	*/
	public byte[] encrypt(byte[] source) throws XdspException, XdspIOException,	XdspServerNotAvailableException {
		return XdspNative.encrypt_request(sockid, timeout, dbmid, source);
	}

	/**
	Decrypt source

	@param source source to decrypt

	@return decrypted source
	*/
	public byte[] decrypt(byte[] source) throws XdspException, XdspIOException,	XdspServerNotAvailableException {
		return XdspNative.decrypt_request(sockid, timeout, dbmid, source);
	}

	/**
	Masking source

	@param source source to masking.

	@exception XdspException Exception for XDBE

	@return masked source
	*/
	public byte[] masking(byte[] source) throws XdspException, XdspIOException,	XdspServerNotAvailableException {
		return XdspNative.masking_request(sockid, timeout, dbmid, source);
	}

	/**
	Encrypt source

	@param source source to encrypt.

	@exception XdspException Exception for XDBE

	@return encrypted and base64 encoded source
	*/
	public String encrypt64(byte[] source) throws XdspException, XdspIOException,	XdspServerNotAvailableException {
		return XdspNative.encrypt64_request(sockid, timeout, dbmid, source);
	}

	/**
	Decrypt source which is encoded with BASE64

	@param source source to decrypt.

	@exception XdspException Exception for XDBE

	@return decrypted source
	*/
	public byte[] decrypt64(String source) throws XdspException, XdspIOException,	XdspServerNotAvailableException {
		return XdspNative.decrypt64_request(sockid, timeout, dbmid, source);
	}

	/**
	Masking source which is encoded with BASE64

	@param source source to masking.

	@exception XdspException Exception for XDBE

	@return masked source
	*/
	public byte[] masking64(String source) throws XdspException, XdspIOException,	XdspServerNotAvailableException {
		return XdspNative.masking64_request(sockid, timeout, dbmid, source);
	}
}

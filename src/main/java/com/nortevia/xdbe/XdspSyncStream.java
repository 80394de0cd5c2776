package com.nortevia.xdbe;

/**
Class for xdbe stream cient
*/
public class XdspSyncStream {

	/**
	 * Pool name this stream was created for; the native calls use only the handle.
	 */
	String pool_name;
	int    handle;
	 


		
	/**
	 * Set to true by the first getInstance call and never reset in this class.
	 */
	public static boolean initialized= false ;
	

	/**
	Private constructor
	*/

	private XdspSyncStream(String pool_name, int handle) {
		this.pool_name = pool_name;
		this.handle = handle;
	}
	
	/**
	Get instance of XdspSyncStream
	<BR> If you use XdspSyncStream, at the first time, you may call this method 

	@param pool_name Pool name to create instances.
	@param env Environment of XDBE 
        @param xdmid Variavle to mask, DBMID, Policy name
        @param dbmid Policy name, DBMID
        @param dbms Data source, DBMS Instance name

	@exception XdspException Exception for XDBE
	
	@return XdspSyncStream object
	
	*/
	public static XdspSyncStream getInstance(String pool_name,String env, String xdmid,String dbmid, String dbms) throws XdspException {
		if(!initialized) {
            initialized = true;
		}

		XdspSyncContext context = null;

		XdspConnectionManager cm = XdspConnectionManager.getInstance();
		if (cm == null)
			throw new XdspException("Can not get Connection Manager");

		context = cm.createSyncContext(pool_name,env,xdmid,dbmid,dbms);
		if (context == null)
			throw new XdspException("Can not create batch context, check pool name or log file");
		
		XdspSyncStream client = new XdspSyncStream(pool_name, context.getHandle());

		return client;
	}

	/**
	Encrypt source

	@param source source to encrypt.

	@exception XdspException Exception for XDBE

	@return encrypted source
	*/
	public byte[] encrypt(byte[] source) throws XdspException, XdspServerNotAvailableException {
        byte[] target = null;
		try {
			target = XdspNative.batch_encrypt(handle, source);
		}
		catch (XdspIOException e) {
			throw e;
		}
		catch (XdspServerNotAvailableException e) {
			throw e;
		}

		return target;
	}

	/**
	Decrypt source

	@param source source to decrypt

	@return decrypted source
	*/
	public byte[] decrypt(byte[] source) throws XdspException, XdspServerNotAvailableException {
        byte[] target = null;
		try {
			target = XdspNative.batch_decrypt(handle, source);
		}
		catch (XdspIOException e) {
			throw e;
		}
		catch (XdspServerNotAvailableException e) {
			throw e;
		}

		return target;
	}


	/**
	Encrypt source

	@param source source to encrypt.

	@exception XdspException Exception for XDBE

	@return encrypted and base64 encoded source
	*/
	public String encrypt64(byte[] source) throws XdspException, XdspServerNotAvailableException {
		String target = null;

		try {
			target = XdspNative.batch_encrypt64(handle, source);
		}
		catch (XdspIOException e) {
			throw e;
		}
		catch (XdspServerNotAvailableException e) {
			throw e;
		}

		return target;
	}

	/**
	Decrypt source which is encoded with BASE64

	@param source source to decrypt.

	@exception XdspException Exception for XDBE

	@return decrypted source
	*/
	public byte[] decrypt64(String source) throws XdspException, XdspServerNotAvailableException {
        byte[] target = null;
		try {
			target = XdspNative.batch_decrypt64(handle, source);
		}
		catch (XdspIOException e) {
			throw e;
		}
		catch (XdspServerNotAvailableException e) {
			throw e;
		}

		return target;
	}

	/**
	 * Releases the handle through the native sync close.
	 */
	public void close() throws XdspException {
		XdspNative.sync_close(handle);	
	}

}

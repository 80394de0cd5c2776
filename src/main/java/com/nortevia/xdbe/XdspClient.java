package com.nortevia.xdbe;

/**
XDBE client in stateless way
*/
public class XdspClient {

	String pool_name;

	/**
	Constructor
	@param pool_name pool name for xdbe client.
	*/
	public XdspClient(String pool_name) {
		this.pool_name = pool_name;	
	}
	
	/**
	Encrypt source

	@param xdmid DBMID for api
	@param dbmid DBMID for api
	@param dbms  DBMS data connection info.
	@param env   Environment info

	@exception XdspException Exception for XDBE

	@return encrypted source
	*/
	public byte[] encrypt(String xdmid, String dbmid, String dbms, String env, byte[] source) throws XdspException {
        XdspConnection connection = null;
        XdspPreparedStatement ps = null;
		XdspConnectionManager cm = null;

		XdspConnectionContext connectionContext = null;

		byte[] target = null;
		boolean retry = true;

		while (retry) {
			// Reset so that a value from a failed attempt is never returned.
			target = null;

			cm = XdspConnectionManager.getInstance();

			if (cm == null) {
				throw new XdspException("Can not get Connection Manager");
			}

			// A null context means the pool name is unknown or the pool is empty. It throws at
			// once instead of retrying.
			connectionContext = cm.getConnectionContext(pool_name);
			if (connectionContext == null) {
				throw new XdspException("Can not get Connection From Pool, check pool name or log file");
			}

			try {
				connection = connectionContext.getConnection();
				try {
					ps = connection.prepareStatement(xdmid, dbmid, env, dbms);
					target = ps.encrypt(source);
					retry = false;
				}
				catch (XdspIOException ex) {
					// Closed so that the freed context does not hand back a broken socket. The
					// loop then retries.
					connection.close();
				}
				catch (XdspServerNotAvailableException ex) {
					connection.close();
				}
			}
			finally {
				cm.freeConnectionContext(connectionContext);
			}
		}

		return target;
	}

	/**
	Decrypt source

	@param xdmid DBMID for api
	@param dbmid DBMID for api
	@param dbms  DBMS data connection info.
	@param env   Environment info

	@exception XdspException Exception for XDBE

	@return decrypted source
	*/
	public byte[] decrypt(String xdmid, String dbmid, String dbms, String env, byte[] source) throws XdspException {
        XdspConnection connection = null;
        XdspPreparedStatement ps = null;
		XdspConnectionManager cm = null;

		XdspConnectionContext connectionContext = null;

		byte[] target = null;
		boolean retry = true;

		while (retry) {
			target = null;

			cm = XdspConnectionManager.getInstance();

			if (cm == null) {
				throw new XdspException("Can not get Connection Manager");
			}

			connectionContext = cm.getConnectionContext(pool_name);
			if (connectionContext == null) {
				throw new XdspException("Can not get Connection From Pool, check pool name or log file");
			}

			try {
				connection = connectionContext.getConnection();
				try {
					ps = connection.prepareStatement(xdmid, dbmid, env, dbms);
					target = ps.decrypt(source);
					retry = false;
				}
				catch (XdspIOException ex) {
					connection.close();
				}
				catch (XdspServerNotAvailableException ex) {
					connection.close();
				}
			}
			finally {
				cm.freeConnectionContext(connectionContext);
			}
		}

		return target;
	}

	/**
	Masking source

	@param xdmid DBMID for api
	@param dbmid DBMID for api
	@param dbms  DBMS data connection info.
	@param env   Environment info

	@exception XdspException Exception for XDBE

	@return masked source
	*/
	public byte[] masking(String xdmid, String dbmid, String dbms, String env, byte[] source) throws XdspException {
        XdspConnection connection = null;
        XdspPreparedStatement ps = null;
		XdspConnectionManager cm = null;

		XdspConnectionContext connectionContext = null;

		byte[] target = null;
		boolean retry = true;

		while (retry) {
			target = null;

			cm = XdspConnectionManager.getInstance();

			if (cm == null) {
				throw new XdspException("Can not get Connection Manager");
			}

			connectionContext = cm.getConnectionContext(pool_name);
			if (connectionContext == null) {
				throw new XdspException("Can not get Connection From Pool, check pool name or log file");
			}

			try {
				connection = connectionContext.getConnection();
				try {
					ps = connection.prepareStatement(xdmid, dbmid, env, dbms);
					target = ps.masking(source);
					retry = false;
				}
				catch (XdspIOException ex) {
					connection.close();
				}
				catch (XdspServerNotAvailableException ex) {
					connection.close();
				}
			}
			finally {
				cm.freeConnectionContext(connectionContext);
			}
		}

		return target;
	}
	/**
	Encrypt source

	@param xdmid DBMID for api
	@param dbmid DBMID for api
	@param dbms  DBMS data connection info.
	@param env   Environment info

	@exception XdspException Exception for XDBE

	@return encrypted and base64 encoded source
	*/
	public String encrypt64(String xdmid, String dbmid, String dbms, String env, byte[] source) throws XdspException {
        XdspConnection connection = null;
        XdspPreparedStatement ps = null;
		XdspConnectionManager cm = null;
		XdspConnectionContext connectionContext = null;

		String target = null;
		boolean retry = true;

		while (retry) {
			target = null;

			cm = XdspConnectionManager.getInstance();

			if (cm == null) {
				throw new XdspException("Can not get Connection Manager");
			}

			connectionContext = cm.getConnectionContext(pool_name);
			if (connectionContext == null) {
				throw new XdspException("Can not get Connection From Pool, check pool name or log file");
			}

			try {
				connection = connectionContext.getConnection();
				try {
					ps = connection.prepareStatement(xdmid, dbmid, env, dbms);
					target = ps.encrypt64(source);
					retry = false;
				}
				catch (XdspIOException ex) {
					connection.close();
				}
				catch (XdspServerNotAvailableException ex) {
					connection.close();
				}
			}
			finally {
				cm.freeConnectionContext(connectionContext);
			}
		}

		return target;
	}

	/**
	Decrypt source which is encoded with BASE64

	@param xdmid DBMID for api
	@param dbmid DBMID for api
	@param dbms  DBMS data connection info.
	@param env   Environment info

	@exception XdspException Exception for XDBE

	@return decrypted source
	*/
	public byte[] decrypt64(String xdmid, String dbmid, String dbms, String env, String source) throws XdspException {
        XdspConnection connection = null;
        XdspPreparedStatement ps = null;
		XdspConnectionManager cm = null;
		XdspConnectionContext connectionContext = null;

		byte[] target = null;
		boolean retry = true;

		while (retry) {
			target = null;

			cm = XdspConnectionManager.getInstance();

			if (cm == null) {
				throw new XdspException("Can not get Connection Manager");
			}

			connectionContext = cm.getConnectionContext(pool_name);
			if (connectionContext == null) {
				throw new XdspException("Can not get Connection From Pool, check pool name or log file");
			}

			try {
				connection = connectionContext.getConnection();
				try {
					ps = connection.prepareStatement(xdmid, dbmid, env, dbms);
					target = ps.decrypt64(source);
					retry = false;
				}
				catch (XdspIOException ex) {
					connection.close();
				}
				catch (XdspServerNotAvailableException ex) {
					connection.close();
				}
			}
			finally {
				cm.freeConnectionContext(connectionContext);
			}
		}

		return target;
	}

	/**
	Masking source which is encoded with BASE64

	@param xdmid DBMID for api
	@param dbmid DBMID for api
	@param dbms  DBMS data connection info.
	@param env   Environment info

	@exception XdspException Exception for XDBE

	@return masked source
	*/
	public byte[] masking64(String xdmid, String dbmid, String dbms, String env, String source) throws XdspException {
        XdspConnection connection = null;
        XdspPreparedStatement ps = null;
		XdspConnectionManager cm = null;
		XdspConnectionContext connectionContext = null;

		byte[] target = null;
		boolean retry = true;

		while (retry) {
			target = null;

			cm = XdspConnectionManager.getInstance();

			if (cm == null) {
				throw new XdspException("Can not get Connection Manager");
			}

			connectionContext = cm.getConnectionContext(pool_name);
			if (connectionContext == null) {
				throw new XdspException("Can not get Connection From Pool, check pool name or log file");
			}

			try {
				connection = connectionContext.getConnection();
				try {
					ps = connection.prepareStatement(xdmid, dbmid, env, dbms);
					target = ps.masking64(source);
					retry = false;
				}
				catch (XdspIOException ex) {
					connection.close();
				}
				catch (XdspServerNotAvailableException ex) {
					connection.close();
				}
			}
			finally {
				cm.freeConnectionContext(connectionContext);
			}
		}

		return target;
	}
}

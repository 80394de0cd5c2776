/*
 * Wraps a native XDSP library behind static Java methods that connect to a server, send encrypt,
 * decrypt, masking and hash requests, and open batch and sync handles. Most wrappers call one
 * native method and treat a null array or a -1 or negative handle as failure. They then read the
 * static fields retCode, errCode and errMsg and turn them into an exception through
 * getXdspException, which picks the exception type by code range. The batch and sync connect calls
 * and the fast calls first go through propertyInitialize, which builds one shared instance. That
 * instance's init reads xdsp_pool.properties, pushes its settings to the native side, loads the
 * configuration file and sets up file logging. Handles are plain ints that the caller passes to
 * the matching request methods and finally to close, batch_close or sync_close.
 */
package com.nortevia.xdbe;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
* XdspNative.
* JNI bridge to the XDSP native library.
*
* The native library "xdsp_jni" is loaded when this class is initialized,
* so it has to be existing in the native library load path.
*
* UNIX runtime loader searches the location configured by LD_LIBRARY_PATH.
* WINDOWS also searches the location in PATH variables.
*
* Examples
* 1. WINDOWS
*  > set PATH=%PATH%;<dir contains xdsp_jni>
* 2. UNIX
*  > LD_LIBRARY_PATH=${LD_LIBRARY_PATH}:{dir contains xdsp_jni}
*  > export LD_LIBRARY_PATH
*/
public class XdspNative
{
	/**
	 * Error state read after each native call: errCode and retCode are the codes passed to
	 * getXdspException or XdspException, and errMsg is the text. No Java code in this class
	 * assigns them after these initial values.
	 */
	private static int errCode = 0;
	private static int retCode = 0;
	private static String errMsg = null;

	/**
	 * Joined in front of the native revision string by get_source_revision and logged by init at
	 * startup.
	 */
	final static String XDSP_JAR_CONST_SOURCE_REVISION				= "XDSP JAR SOURCE REVISION 2.7.5";

	// Native Code define
	// Authentication type define
	final static int XDSP_CONST_AUTH_TYPE_NONE						= 0;
	final static int XDSP_CONST_AUTH_TYPE_ANONYMOUS					= 10;
	final static int XDSP_CONST_AUTH_TYPE_PLAIN_PASSWORD			= 20;
	final static int XDSP_CONST_AUTH_TYPE_DIGEST_PASSWORD			= 30;
	final static int XDSP_CONST_AUTH_TYPE_SYMM_ENC_PASSWORD			= 40;
	final static int XDSP_CONST_AUTH_TYPE_ASYM_ENC_PASSWORD			= 50;

	// Encryption Command define
	final static int XDSP_CONST_COMMAND_NONE						= 0;
	/**
	 * Command codes are sent as the operation argument of nm_request through request, which picks
	 * the code for each public wrapper.
	 */
	final static int XDSP_CONST_COMMAND_ENCRYPT						= 10;
	final static int XDSP_CONST_COMMAND_DECRYPT						= 20;
	final static int XDSP_CONST_COMMAND_MASKING						= 70;
	/**
	 * Each 64 command is its base command plus one (10 to 11, 20 to 21, 70 to 71). These are used
	 * by the wrappers that return or take a String instead of raw bytes.
	 */
	final static int XDSP_CONST_COMMAND_ENCRYPT64					= 11;
	final static int XDSP_CONST_COMMAND_DECRYPT64					= 21;
	final static int XDSP_CONST_COMMAND_MASKING64					= 71;
	final static int XDSP_CONST_COMMAND_DIGEST						= 30;


	// Operating Mode define
	final static int XDSP_CONST_MODE_NONE							= 0;
	final static int XDSP_CONST_MODE_MIGRATION						= 10;


	// Internal Error define

	final static String XDSP_JAVA_ERR_MSG_INVALID_PARAMETER				= "Invalid Java Parameter";
	/**
	 * Used as the message of the NullPointerException that request throws for a null dbmid.
	 */
	final static String XDSP_JAVA_ERR_MSG_DBMID_IS_NULL					= "dbmid is null";
	final static String XDSP_JAVA_ERR_MSG_INPUT_IS_NULL					= "input is null";
	final static String XDSP_JAVA_ERR_MSG_CAN_NOT_GET_CONNECTION_MANAGER = "Can not get Connection Manager";
	final static String XDSP_JAVA_ERR_MSG_CAN_NOT_GET_CONNECTION_FROM_POOL = "Can not get Connection From Pool, check pool name or log file";
	final static String XDSP_JAVA_ERR_MSG_CONNECTION_IS_CLOSED			= "Connection is closed";
	final static String XDSP_JAVA_ERR_MSG_CAN_NOT_CREATE_BATCH_CONTEXT	= "Can not create batch context, check pool name or log file";

	final static int XDSP_TRUE										= 1;
	final static int XDSP_FALSE										= 0;


	// Hash Algorithm Identifier define
	public static final int XDSP_API_HASH_ALGID_MD2								= 1;
	/**
	 * Together with MD2 above, these are algId values that a caller passes to hash64, which hands
	 * them to the native hash routine unchanged.
	 */
	public static final int XDSP_API_HASH_ALGID_MD5								= 2;
	public static final int XDSP_API_HASH_ALGID_SHA1							= 3;
	public static final int XDSP_API_HASH_ALGID_HAS160							= 4;
	public static final int XDSP_API_HASH_ALGID_RIPEMD160						= 5;
	public static final int XDSP_API_HASH_ALGID_SHA256							= 6;

	// XDSP Error
	final static int XDSP_SUCCESS									= 0;
	/**
	 * Connection and ping results are compared with XDSP_SUCCESS. Batch and sync handles are
	 * compared with -1.
	 */
	final static int XDSP_ERROR										= -1;

	// Client Error code define
	final static int XDSP_ERR_TCP_UNDEFINED							= -9901;
	/**
	 * All client TCP codes lie strictly between -9930 and -9900, the range getXdspException tests
	 * to build an XdspIOException. For example, -9912 gives "fail to read socket".
	 */
	final static int XDSP_ERR_TCP_NOHOST							= -9903;
	final static int XDSP_ERR_TCP_NOSERVICE							= -9904;
	final static int XDSP_ERR_TCP_NOPROTOCOL						= -9905;
	final static int XDSP_ERR_TCP_SOCKET_CREATE						= -9906;
	final static int XDSP_ERR_TCP_SOCKET_CONNECT					= -9908;
	final static int XDSP_ERR_TCP_SOCKET_READ						= -9912;
	final static int XDSP_ERR_TCP_SOCKET_WRITE						= -9913;
	final static int XDSP_ERR_TCP_TIMEOUT		    				= -9916;
	final static int XDSP_ERR_TCP_NOTSUPPORT		    			= -9917;
	/**
	 * Marks a failure reported by the server. The specific reason then comes as a separate server
	 * code, which getXdspException reads from its second argument.
	 */
	final static int XDSP_ERR_SERVER_ERROR							= -9999;

	// Server Error code define
	final static int XDSP_ERR_SERVER_NOT_SUPPORTED_API				= 208;
	/**
	 * Server codes are mapped to text by getServerExceptionMessage. A code without a case there
	 * gets "Undefined Exception, SERVER ERROR CODE : " plus the number.
	 */
	final static int XDSP_ERR_SERVER_PARAMETER						= 301;
	final static int XDSP_ERR_SERVER_USER_NOT_EXIST					= 302;
	final static int XDSP_ERR_SERVER_PASSWORD_NOT_MATCHED			= 303;
	final static int XDSP_ERR_SERVER_DBMID_NOT_EXIST				= 304;
	final static int XDSP_ERR_SERVER_ACCESS_NOT_ALLOWED				= 305;
	final static int XDSP_ERR_SERVER_IPACCESS_NOT_ALLOWED			= 306;
	final static int XDSP_ERR_SERVER_TIMEACCESS_NOT_ALLOWED			= 307;
	final static int XDSP_ERR_SERVER_CRYPTO_FAIL					= 401;
	final static int XDSP_ERR_SERVER_ENCRYPT_FAIL					= 402;
	final static int XDSP_ERR_SERVER_DECRYPT_FAIL					= 403;
	final static int XDSP_ERR_SERVER_DIGEST_FAIL					= 404;
	final static int XDSP_ERR_SERVER_AUTHENTICATION_FAIL			= 405;
	final static int XDSP_ERR_SERVER_AUTHORIZATION_FAIL				= 406;
	final static int XDSP_ERR_SERVER_DECODE_FAIL					= 501;
	final static int XDSP_ERR_SERVER_ENCODE_FAIL					= 502;
	final static int XDSP_ERR_SERVER_TCP_SEND_FAIL					= 503;
	final static int XDSP_ERR_SERVER_USER_ID_CHECK_FAIL				= 504;
	final static int XDSP_ERR_SERVER_DATA_FORMAT_CHANGED			= 505;
	final static int XDSP_ERR_SERVER_INVALID_COMMAND				= 506;
	final static int XDSP_ERR_SERVER_INVALID_AUTH_TYPE				= 507;
	/**
	 * Along with 208, this is one of the two server codes that getXdspException turns into
	 * XdspServerNotAvailableException instead of a plain XdspException.
	 */
	final static int XDSP_ERR_SERVER_STOPPED						= 508;
	final static int XDSP_ERR_SERVER_MEMORY_ALLOCATION				= 601;
	final static int XDSP_ERR_SERVER_HASH_FAIL						= 602;
	final static int XDSP_ERR_SERVER_BASE64_FAIL					= 603;

	/**
	 * The 6xx masking codes from 621 and the 7xx and 8xx codes below have no case in
	 * getServerExceptionMessage. They yield the "Undefined Exception" text, for example "Undefined
	 * Exception, SERVER ERROR CODE : 621".
	 */
	final static int XD_XDSP_WRONG_MASKING_SETTING					= 621;
	final static int XD_XDSP_INVALID_INPUT							= 622;
	final static int XD_XDSP_MASKING_ERROR							= 623;
	final static int XD_XDSP_INVALID_AUTH							= 624;

	final static int XDSP_ERR_API_ACCESS_FAIL_READ					= 701;
	final static int XDSP_ERR_API_ACCESS_FAIL_WRITE					= 702;
	final static int XDSP_ERR_API_ACCESS_FAIL_MASKING				= 703;
	final static int XDSP_ERR_API_ACCESS_FAIL_READMASK				= 704;

	final static int XDSP_ERR_API_NO_MASKING_POLICY					= 801;


	/**
	 * Log levels: log writes a message only when its level is at or below logLevel. With logLevel
	 * 2, FATAL, WARNING and INFO are written and TRACE and DEBUG are dropped.
	 */
	private final static int LOG_LEVEL_FATAL		= 0;
	private final static int LOG_LEVEL_WARNING		= 1;
	private final static int LOG_LEVEL_INFO			= 2;
	private final static int LOG_LEVEL_TRACE		= 3;
	private final static int LOG_LEVEL_DEBUG		= 4;

	/**
	 * Set by init from log_level. A non-numeric value falls back to 0, so only FATAL messages are
	 * written.
	 */
	private int logLevel;
	/**
	 * Set by init from log_file, defaulting to DEFAULT_LOG_FILE_NAME. It stays null only if init
	 * returns before reaching that line, in which case log writes to System.err.
	 */
	private String logFilePath = null;
	private final static String DEFAULT_LOG_FILE_NAME = "XdspConnectionManager.log";

	/**
	 * Shared instance created once by propertyInitialize. Its construction is what runs init.
	 */
	private static XdspNative instance = null;

	// Load the XDSP JNI library once per class loader
	static
	{
		// Runs when the class is initialized. If the library cannot be found, loading fails with
		// UnsatisfiedLinkError and none of the native methods below can be used.
		System.loadLibrary("xdsp_jni");
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance and run init once. If
	 * the constructor throws, instance is reset to null and the next call tries again. It returns
	 * null in every case, and callers in this class use it only for the side effect of
	 * initializing.
	 */
	public static synchronized XdspNative propertyInitialize()
	{
		if (instance == null)
		{
			try
			{
				instance = new XdspNative();
			}
			catch (Exception e)
			{
				instance = null;
			}
		}
		return null;
	}

	/**
	 * Reads xdsp_pool.properties from the classpath and sets the log fields. It forwards the XDSP
	 * settings to the native side through get_properties, then loads the cipher or plain
	 * configuration file into properties. It returns -1 if the properties file cannot be read, ret
	 * if a branch fails, and 0 after logging the startup values.
	 */
	private int init()
	{
		int ret = -1;
		String Configuration = "xdsp_pool.properties";
		// The leading slash resolves the name from the classpath root. A missing file gives a null
		// stream, and Properties.load then throws, which the catch below reports on System.err.
		InputStream is = getClass().getResourceAsStream("/" + Configuration);
		Properties property = new Properties();

		try
		{	
			property.load(is);
			is.close();
		}
		catch(Exception e)
		{
			System.err.println("[XDSP_CONNECTION_MANAGER] Can't read the properties file. Make sure xdsp_pool.properties is in the CLASSPATH");
			return ret;
		}

		String contentType = null;
		String xdsp_sync_update_time = null;
		String xdsp_encrypt_switch = null;
		String xdsp_log_path = null;
		String xdsp_log_switch = null;
		String xdsp_data_path = null;

		// Only the exact, case-sensitive value "cipher" selects the encrypted branch. A missing
		// key defaults to "plain", and any other value such as "Cipher" also takes the plain
		// branch.
		contentType = property.getProperty("content_type", "plain");
		this.logFilePath = property.getProperty("log_file", DEFAULT_LOG_FILE_NAME);

		// The default is the FATAL level as text, so an absent log_level parses to 0.
		String temp = property.getProperty("log_level", String.valueOf(LOG_LEVEL_FATAL));
		try
		{
			this.logLevel = Integer.parseInt(temp);
		}
		catch (NumberFormatException cause)
		{
			
			this.logLevel = LOG_LEVEL_FATAL;
		}

		String conf_file = null;
		String key_file = null;
		Properties confProperty = new Properties();
		byte[] ctx = null;
		
		if (contentType.equals("cipher"))
		{
			try
			{
				xdsp_sync_update_time = property.getProperty("xdsp_sync_update_time");
				xdsp_encrypt_switch = property.getProperty("xdsp_encrypt_switch");
				xdsp_log_path = property.getProperty("xdsp_log_path");
				xdsp_log_switch = property.getProperty("xdsp_log_switch");
				conf_file = property.getProperty("conf_file");
				xdsp_data_path = property.getProperty("xdsp_data_path");
				key_file = property.getProperty("key_file");
				// Settings reach the native side before the configuration file is read. If
				// get_properties throws, ret is still -1 and the catch below returns it.
				ret = XdspNative.get_properties(conf_file, key_file, contentType, xdsp_sync_update_time, xdsp_encrypt_switch, xdsp_log_path, xdsp_log_switch, xdsp_data_path);
				// decrypt_conf throws XdspException when the native decryption returns null. That
				// lands in the catch below, which logs the reason at FATAL.
				ctx = decrypt_conf(conf_file, key_file);

				confProperty.load(new ByteArrayInputStream(ctx));
			}
			catch(Exception e)
			{
				log(LOG_LEVEL_FATAL, "Make sure the encrypted configration file and encrypt key path written in xdsp_pool.properties "
						+ "And encrypted configuration content [ERROR REASON: "+ e.toString() + "]");
				return ret;
			}
		} else 
		{
			try
			{
				xdsp_sync_update_time = property.getProperty("xdsp_sync_update_time");
				xdsp_encrypt_switch = property.getProperty("xdsp_encrypt_switch");
				xdsp_log_path = property.getProperty("xdsp_log_path");
				xdsp_log_switch = property.getProperty("xdsp_log_switch");
				conf_file = property.getProperty("conf_file");
                // In the plain branch key_file is still null, so the native side receives a null
                // key path.
                ret = XdspNative.get_properties(conf_file, key_file, contentType, xdsp_sync_update_time, xdsp_encrypt_switch, xdsp_log_path, xdsp_log_switch, property.getProperty("xdsp_data_path"));
				ctx = XdspUtil.readFile(conf_file);
				// Parsing the configuration bytes as properties. A failure here is logged at FATAL
				// with the exception text, and ret is returned.
				confProperty.load(new ByteArrayInputStream(ctx));
			}
			catch(Exception e)
			{
				log(LOG_LEVEL_FATAL, "Make sure the plain configration file written in xdsp_pool.properties "
						+ "And plain configuration content [ERROR REASON: "+ e.toString() + "]");
				return ret;
			}
		}

		// These lines use the FATAL level, so they are written whenever logLevel is 0 or higher,
		// which covers the default.
		log(LOG_LEVEL_FATAL, get_source_revision());
		log(LOG_LEVEL_FATAL, "content_type is " + contentType);
		log(LOG_LEVEL_FATAL, "log_file is " + logFilePath);
		log(LOG_LEVEL_FATAL, "log_level is " + logLevel);
		log(LOG_LEVEL_FATAL, "conf_file is " + conf_file);
		log(LOG_LEVEL_FATAL, "key_file is " + key_file);
		log(LOG_LEVEL_FATAL, "updateTime is " + xdsp_sync_update_time);
		log(LOG_LEVEL_FATAL, "encrypt_switch is " + xdsp_encrypt_switch);
		log(LOG_LEVEL_FATAL, "log_path " + xdsp_log_path);
		log(LOG_LEVEL_FATAL, "log_switch " + xdsp_log_switch);

		return 0;
	}

	/**
	 * Opens the log file anew for each message in append mode and writes one line. If the file
	 * cannot be opened, or no path is set, the line goes to System.err instead.
	 */
	private void log(int level, String message)
	{
		PrintWriter pw = null;
		boolean toFile = false;

		if (level <= logLevel)
		{
			if(this.logFilePath != null)
			{
				String tempLogFilePath = logFilePath;

				try
				{
					// A path without a ".log" ending gets a daily suffix. For example, "xdsp"
					// becomes "xdsp_" plus yyyyMMdd plus ".log", so each day writes a separate
					// file. The default name already ends in ".log" and is used as given.
					if (!tempLogFilePath.endsWith(".log")) {
						SimpleDateFormat day = new SimpleDateFormat ("yyyyMMdd");
						String today = day.format(new Date());
						tempLogFilePath = tempLogFilePath + "_"+ today + ".log";
					}
					// FileWriter with true appends instead of truncating, and PrintWriter with
					// true flushes on println.
					pw = new PrintWriter(new FileWriter(tempLogFilePath, true), true);
					toFile = true;
				}
				catch (IOException e)
				{
					System.err.println(("Can't open the log file, " + tempLogFilePath + " [ERROR REASON: " + e.toString() + "]"));
					pw = new PrintWriter(System.err);
				}
			} else
			{
				System.err.println(("log file is null"));
				pw = new PrintWriter(System.err);
			}
			// Line format is Date.toString, then the numeric level in brackets, then the message.
			// For example, a startup line reads "<date> [0]: content_type is plain".
			pw.println(new Date() + " [" + level + "]: " + message);
			// Only a log file is closed. A writer on System.err is flushed and left open, so later
			// error output of the process is not lost.
			if (toFile)
			{
				pw.close();
			}
			else
			{
				pw.flush();
			}
		}
	}

	/**
	 * Chooses the exception type from the first code and reads the second code only for server
	 * failures. For example, (-9916, x) gives XdspIOException "read/write timeout", and (-9999,
	 * 508) gives XdspServerNotAvailableException. (-9999, 401) gives XdspException with code -9999
	 * and "[SERVER] fail to crypto". Any other first code gives XdspException carrying errMsg as
	 * its message. It always returns one of these three types, so the instanceof chains in the
	 * callers always reach a throw.
	 */
	private static Exception getXdspException(int errCode, int errcode, String errMsg) 
	{
		Exception e = null;
		String message = null;
		// client side TCP error range
		if (errCode > -9930 && errCode < -9900)
		{
			message = getIOExceptionMessage(errCode);
			e = new XdspIOException(errCode, message, errMsg);
		}
		else if (errCode == XDSP_ERR_SERVER_ERROR)
		{
			message = getServerExceptionMessage(errcode);
			if (errcode == XDSP_ERR_SERVER_STOPPED || errcode == XDSP_ERR_SERVER_NOT_SUPPORTED_API)
			{
				e = new XdspServerNotAvailableException(errcode, message);
			}
			else
			{
				e = new XdspException(errCode, message);
			}
		}
		else
		{
			message = errMsg;
			e = new XdspException(errCode,message);
		}
		return e;
	}

	/**
	 * Passes an empty detail string, so for codes outside the TCP and server cases the resulting
	 * XdspException has an empty message.
	 */
	private static Exception getXdspException(int errCode, int errcode) 
	{
		return getXdspException(errCode, errcode, "");
	}

	/**
	 * Unmatched codes keep the default text. For example, -9920 is inside the TCP range but has no
	 * case, so it gives "Undefined Exception, API ERROR CODE : -9920".
	 */
	private static String getIOExceptionMessage(int errCode)
	{
		String message = "Undefined Exception, API ERROR CODE : " + errCode;
		switch (errCode)
		{
			case XDSP_ERR_TCP_UNDEFINED :
				message = "undefined error or can not find host";
				break;
			case XDSP_ERR_TCP_NOHOST :
				message = "can not find host";
				break;
			case XDSP_ERR_TCP_NOSERVICE :
				message = "can not find service(port)";
				break;
			case XDSP_ERR_TCP_NOPROTOCOL :
				message = "no such protocol";
				break;
			case XDSP_ERR_TCP_SOCKET_CREATE :
				message = "fail to create socket";
				break;
			case XDSP_ERR_TCP_SOCKET_CONNECT :
				message = "fail to connect socket";
				break;
			case XDSP_ERR_TCP_SOCKET_READ :
				message = "fail to read socket";
				break;
			case XDSP_ERR_TCP_SOCKET_WRITE :
				message = "fail to write socket";
				break;
			case XDSP_ERR_TCP_TIMEOUT :
				message = "read/write timeout";
				break;
			case XDSP_ERR_TCP_NOTSUPPORT :
				message = "not support protocol";
				break;

		}
		return message;
	}

	/**
	 * Same pattern as getIOExceptionMessage. The default text names the server code, and each case
	 * replaces it with a fixed "[SERVER]" message.
	 */
	private static String getServerExceptionMessage(int errCode)
	{
		String message = "Undefined Exception, SERVER ERROR CODE : " + errCode;
		switch (errCode)
		{
			case XDSP_ERR_SERVER_NOT_SUPPORTED_API :
				message = "[SERVER] Not Supported XDSP API Version";
				break;
			case XDSP_ERR_SERVER_PARAMETER :
				message = "[SERVER] Invaild Parameter";
				break;
			case XDSP_ERR_SERVER_USER_NOT_EXIST :
				message = "[SERVER] User ID does not exist";
				break;
			case XDSP_ERR_SERVER_PASSWORD_NOT_MATCHED :
				message = "[SERVER] Password is not matched";
				break;
			case XDSP_ERR_SERVER_DBMID_NOT_EXIST :
				message = "[SERVER] DBMID does not exist";
				break;
			case XDSP_ERR_SERVER_ACCESS_NOT_ALLOWED :
				message = "[SERVER] access not allowed on DBMID";
				break;
			case XDSP_ERR_SERVER_IPACCESS_NOT_ALLOWED :
				message = "[SERVER] access not allowed on IP";
				break;
			case XDSP_ERR_SERVER_TIMEACCESS_NOT_ALLOWED :
				message = "[SERVER] access not allowed on TIME Limit";
				break;
			case XDSP_ERR_SERVER_CRYPTO_FAIL :
				message = "[SERVER] fail to crypto";
				break;
			case XDSP_ERR_SERVER_ENCRYPT_FAIL :
				message = "[SERVER] fail to encrypt";
				break;
			case XDSP_ERR_SERVER_DECRYPT_FAIL :
				message = "[SERVER] fail to decrypt";
				break;
			case XDSP_ERR_SERVER_DIGEST_FAIL :
				message = "[SERVER] fail to digest";
				break;
			case XDSP_ERR_SERVER_AUTHENTICATION_FAIL :
				message = "[SERVER] fail to authentication";
				break;
			case XDSP_ERR_SERVER_AUTHORIZATION_FAIL :
				message = "[SERVER] fail to authorization";
				break;
			case XDSP_ERR_SERVER_DECODE_FAIL :
				message = "[SERVER] fail to decode";
				break;
			case XDSP_ERR_SERVER_ENCODE_FAIL :
				message = "[SERVER] fail to encode";
				break;
			case XDSP_ERR_SERVER_TCP_SEND_FAIL :
				message = "[SERVER] fail to send";
				break;
			case XDSP_ERR_SERVER_USER_ID_CHECK_FAIL :
				message = "[SERVER] fail to check";
				break;
			case XDSP_ERR_SERVER_DATA_FORMAT_CHANGED :
				message = "[SERVER] data format changed";
				break;
			case XDSP_ERR_SERVER_INVALID_COMMAND :
				message = "[SERVER] invaild command";
				break;
			case XDSP_ERR_SERVER_INVALID_AUTH_TYPE :
				message = "[SERVER] invalid authentication type";
				break;
			case XDSP_ERR_SERVER_STOPPED :
				message = "[SERVER] Server is Stopped";
				break;

			case XDSP_ERR_SERVER_MEMORY_ALLOCATION :
				message = "[SERVER] memory allocation error";
				break;
			case XDSP_ERR_SERVER_HASH_FAIL :
				message = "[SERVER] fail to hash";
				break;
			case XDSP_ERR_SERVER_BASE64_FAIL :
				message = "[SERVER] fail to base64";
				break;


		}
		return message;
	}

	/**
	 * Reachable only through propertyInitialize. The int returned by init is discarded, so a
	 * failed init still leaves a constructed instance and later calls do not retry it.
	 */
	private XdspNative()
	{
		init();
	}

	/**
	 * All native entry points are static. Connections are int handles, and wrappers read a null
	 * byte array or a -1 handle as failure before consulting the static error fields.
	 */
	private static native String nm_get_source_revision();
	private static native byte[] nm_decrypt_conf(String filePath, String keyFilePath);
	private static native String nm_get_dbmid(String xdmid, String dbmid, String env, String dbms);
	private static native int nm_connect(String host, int port, int is_ssl, int timeout,
										 String ssl_cert_file, String ssl_key_file, String user_id, String auth_data);
	private static native void nm_close(int xdsp);
	private static native byte[] nm_request(int xdsp, int option, int command, String dbmid, byte[] data, int dataLength);
	private static native int nm_ping_request(int xdsp, int timeout);
	private static native int nm_get_properties(String conf, String key, String contentType,
											String updateTime, String encryptSwitch, String logPath, String logSwitch, String dataPath);
	private static native byte[] hash(int algId, byte[] data, int dataLength);
	private static native int nm_batch_connect(String host, int port, int is_ssl, int timeout,
										 String ssl_cert_file, String ssl_key_file, String user_id, String auth_data,
											   String dbname, String ip, String conf, String key);

	private static native int nm_batch_connect_pool(String pool_name, String dbname, String ownname, String tabname, String colname);

	private static native byte[] nm_batch_crypto(int xdsp, int operation, byte[] data, int dataLength);

	private static native void nm_batch_close(int xdspBatch);

	private static native byte[] nm_batch_encrypt(int xdspBatch, byte[] data, int dataLength);
	private static native byte[] nm_batch_decrypt(int xdspBatch, byte[] data, int dataLength);
	private static native byte[] nm_batch_masking(int xdspBatch, byte[] data, int dataLength);
	private static native byte[] nm_batch_encrypt64(int xdspBatch, byte[] data, int dataLength);
	private static native byte[] nm_batch_decrypt64(int xdspBatch, byte[] data, int dataLength);
	private static native byte[] nm_batch_masking64(int xdspBatch, byte[] data, int dataLength);

	private static native byte[] nm_fast_batch_encrypt64(String host, String user_id, String auth_data,
				String dbname, String ip, byte[] data, int dataLength);
	private static native byte[] nm_fast_batch_decrypt64(String host, String user_id, String auth_data,
				String dbname, String ip, byte[] data, int dataLength);

	private static native int nm_fast_close(String host, String user_id, String auth_data,
				String dbname);

	private static native int nm_sync_connect(String host, int mode, int update, String dbschemeid,
				String dbname, String ip, String conf, String key, String dbTable);

	private static native int nm_sync_connect_pool(String pool_name, String dbname, String ownname, String tabname, String colname);
	private static native void nm_sync_close(int xdsp);

	private static native byte[] nm_sync_encrypt(int xdsp, byte[] data, int dataLength);

	private static native byte[] nm_sync_decrypt(int xdsp, byte[] data, int dataLength);

	private static native byte[] nm_sync_masking(int xdsp, byte[] data, int dataLength);
	private static native byte[] nm_sync_encrypt64(int xdsp, byte[] data, int dataLength);
	private static native byte[] nm_sync_decrypt64(int xdsp, byte[] data, int dataLength);
	private static native byte[] nm_sync_masking64(int xdsp, byte[] data, int dataLength);

	private static native byte[] nm_fast_sync_encrypt64(String host, String user_id, String auth_data,
				String dbname, String ip, byte[] data, int dataLength);

	private static native byte[] nm_fast_sync_decrypt64(String host, String user_id, String auth_data,
				String dbname, String ip , byte[] data, int dataLength);

	/**
	 * get_properties.
	 *
	 * @param      conf_file, key_file, contentType, xdsp_sync_update_time, xdsp_encrypt_switch, xdsp_log_path, xdsp_log_switch, xdsp_data_path
	 * @return     : SUCCESS: 0
	 * @exception  : XdspException when the native call fails
	 */
	public static int get_properties(String conf_file, String key_file, String contentType, String xdsp_sync_update_time, 
											String xdsp_encrypt_switch, String xdsp_log_path, String xdsp_log_switch, String xdsp_data_path)
			throws XdspException
	{

		int result = XDSP_SUCCESS;

		// The thrown exception carries retCode and errMsg, not the nonzero result returned here.
		result = nm_get_properties(conf_file, key_file, contentType, xdsp_sync_update_time, xdsp_encrypt_switch, xdsp_log_path, xdsp_log_switch, xdsp_data_path);

		// Throws XDSP Exception
		if (result != XDSP_SUCCESS)
		{
			throw new XdspException(retCode,errMsg);
		}
		return result;

	}


	public static String hash64(int algId, byte[] data) throws XdspException
	{
		String returnString = null;
		// Null input returns null and empty input returns "" without calling the native hash.
		// Otherwise a null native result throws XdspException.
		if (data == null)
		{
			return null;
		}

		if (data.length == 0)
		{
			return "";
		}

		byte[] result = hash(algId, data, data.length);

		if (result == null)
		{
			throw new XdspException(retCode, errMsg);
		}

		// The digest bytes are decoded with the platform default charset.
		returnString = new String(result);

		return returnString;
	}

	public static String get_source_revision()
	{
		// For example, this yields "XDSP JAR SOURCE REVISION 2.7.5, " followed by whatever the
		// native library reports.
		return XDSP_JAR_CONST_SOURCE_REVISION + ", " + nm_get_source_revision();
	}
	
	public static byte[] decrypt_conf(String file_path, String key_file_path) throws XdspException
	{
		byte[] result = null;
		// Returns the decrypted configuration bytes that init parses as properties. A null result
		// throws XdspException.
		result = nm_decrypt_conf(file_path, key_file_path);
		if (result == null)		// check Exception
		{
			throw new XdspException(retCode,errMsg);
		}
		return result;
	}
	
	public static String get_dbmid(String xdmid, String dbmid, String env, String dbms) throws XdspException
	{
		// The native result must be non-null, or an exception is thrown.
		String result = nm_get_dbmid(xdmid, dbmid, env, dbms);
		if (result == null) 
		{
			throw new XdspException(retCode,errMsg);
		}
		return result;
	}

	/**
	 * connect.
	 *
	 * @param      host, port, is_ssl, user_id, password
	 * @return     : int
	 * @exception  : XdspException
	 */
	public static int connect(String host, int port, int is_ssl, String user_id, String password)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{

		// The timeout is fixed at 30 and both SSL file paths are null. Only host, port, the SSL
		// flag and the credentials come from the caller.
		int timeout = 30;
		String ssl_key_file_path = null;
		String ssl_cert_file_path = null;

		int result = nm_connect(host, port, is_ssl, timeout, ssl_key_file_path, ssl_cert_file_path, user_id, password);

		// Throws XDSP Exception
		if (result < XDSP_SUCCESS)
		{
			// Any negative result is a failure, and the first code decides the exception type. For
			// example, retCode -9908 throws XdspIOException "fail to connect socket". A zero or
			// positive result is returned as the connection handle.
			Exception e = getXdspException(retCode,errCode,errMsg);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}

	/**
	 * ping_request.
	 *
	 * @param      xdsp, timeout
	 * @return     : elapsed time in milliseconds
	 * @exception  : XdspException, XdspIOException
	 */
	public static long ping_request(int xdsp, int timeout)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{

		// The elapsed time is taken from wall-clock readings just before and after the native
		// ping. It is returned in milliseconds only when the ping succeeds.
		int ret = -1;
		long svr_time = 0;
		long start = new Date().getTime();
		ret = nm_ping_request(xdsp, timeout);	
		long end = new Date().getTime();
		svr_time = end - start;
		
		// Throws XDSP Exception
		if (ret != XDSP_SUCCESS)
		{
			// Unlike the other wrappers, the ping's own return code is the first argument. A
			// timeout result of -9916 therefore becomes an XdspIOException directly.
			Exception e = getXdspException(ret,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return svr_time;

	}


	/**
	 * close.
	 *
	 * @param      xdsp
	 * @exception  : XdspException
	 */
	public static void close(int xdsp) throws XdspException
	{
		// The native close returns nothing, so success is judged from retCode afterwards. Any
		// nonzero value throws XdspException with errMsg.
		XdspNative.nm_close(xdsp);
		if (retCode != XDSP_SUCCESS)		// Throws XDSP Exception
		{
			throw new XdspException(retCode,errMsg);
		}
	}

	/**
	 * request.
	 *
	 * @param      xdsp, auth_type, operation, dbmid, data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */
	private static byte[] request(int xdsp, int auth_type, int operation, String dbmid, byte[] data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{

		// A null dbmid fails fast with NullPointerException before any native call.
		if (dbmid == null) 
		{
			throw new NullPointerException(XDSP_JAVA_ERR_MSG_DBMID_IS_NULL);
		}
		// Null data returns null and empty data returns an empty array; neither makes a native
		// call. The dbmid check above still applies first.
		if (data == null)
		{
			return null;
		}
		if (data.length == 0)
		{
			return new byte[0];
		}

		byte[] result = null;

		// The non-null result array is returned as received. A null result becomes one of the
		// three exception types chosen by getXdspException with retCode and errCode.
		result = nm_request(xdsp, auth_type, operation, dbmid, data, data.length);
		if (result == null)		// Throws XDSP Exception
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}

	/**
	 * encrypt_request.
	 *
	 * @param      xdsp, auth_type, dbmid, input_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */
	public static byte[] encrypt_request(int xdsp, int auth_type, String dbmid, byte[] input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		// Differs from decrypt_request and masking_request only in the command code passed to
		// request, so null and empty input follow request's rules.
		return request(xdsp, auth_type, XDSP_CONST_COMMAND_ENCRYPT, dbmid, input_data);
	}

	/**
	 * decrypt_request.
	 *
	 * @param      xdsp, auth_type, dbmid, input_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */
	public static byte[] decrypt_request(int xdsp, int auth_type, String dbmid, byte[] input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		return request(xdsp, auth_type, XDSP_CONST_COMMAND_DECRYPT, dbmid, input_data);
	}

	/**
	 * masking_request.
	 *
	 * @param      xdsp, auth_type, dbmid, input_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */
	public static byte[] masking_request(int xdsp, int auth_type, String dbmid, byte[] input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		return request(xdsp, auth_type, XDSP_CONST_COMMAND_MASKING, dbmid, input_data);
	}

	/**
	 * encrypt64_request.
	 *
	 * @param      xdsp, auth_type, dbmid, input_data
	 * @return     : String
	 * @exception  : XdspException
	 */
	public static String encrypt64_request(int xdsp, int auth_type, String dbmid, byte[] input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;

		// A null result here means the input was null, because failures throw inside request. The
		// bytes are decoded with the platform default charset.
		result = request(xdsp, auth_type, XDSP_CONST_COMMAND_ENCRYPT64, dbmid, input_data);
		if (result == null) 
		{
			return null;
		}
		return new String(result);
	}

	/**
	 * decrypt64_request.
	 *
	 * @param      xdsp, auth_type, dbmid, enc_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */
	public static byte[] decrypt64_request(int xdsp, int auth_type, String dbmid, String enc_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		// A null string returns null and an empty string returns an empty array, mirroring
		// request's rules before any byte conversion.
		if (enc_data == null)
		{
			return null;
		}

		if (enc_data.length() <= 0) {
			return new byte[0];	// return empty array
		}
		byte[] result = null;
		// getBytes uses the platform default charset, which must match how the encoded text was
		// produced.
		result = request(xdsp, auth_type, XDSP_CONST_COMMAND_DECRYPT64, dbmid, enc_data.getBytes());
		if (result == null)
		{
			return null;
		}
		return result;
	}

	/**
	 * masking64_request.
	 *
	 * @param      xdsp, auth_type, dbmid, input_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */
	public static byte[] masking64_request(int xdsp, int auth_type, String dbmid, String input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		if (input_data == null)
		{
			return null;
		}

		if (input_data.length() <= 0)
		{
			return new byte[0];	// return empty array
		}

		byte[] result = null;

		// Same conversion as decrypt64_request but with the masking command. The result stays a
		// byte array.
		result = request(xdsp, auth_type, XDSP_CONST_COMMAND_MASKING64, dbmid, input_data.getBytes());


		if (result == null)
		{
			return null;
		}
		return result;
	}

	/**
	 * batch_connect.
	 *
	 * @param      host, port, is_ssl, user_id, auth_data, dbmid, ip, log_xdsp, log_oper
	 * @return     : batch handle
	 * @exception  : XdspException
	 */
	public static int batch_connect(String host, int port, int is_ssl, String user_id, String auth_data, String dbmid,
							 String ip, String log_xdsp, String log_oper)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{

		// The timeout is fixed at 30 and both SSL paths are null. log_xdsp and log_oper fill the
		// last two native arguments in order.
		int xdspBatch = 0;
		int timeout = 30;
		String ssl_cert_file = null;
		String ssl_key_file = null;

		// Makes sure the shared instance and its native properties exist before the first batch
		// connection.
		XdspNative.propertyInitialize();
		xdspBatch = XdspNative.nm_batch_connect(host, port, is_ssl, timeout, ssl_cert_file, ssl_key_file,
								user_id, auth_data, dbmid, ip, log_xdsp, log_oper);

		// Only -1 counts as failure here, unlike connect. Any other value, including other
		// negatives, is returned as the batch handle.
		if (xdspBatch == -1)		// Throws XDSP Exception
		{
			Exception e = getXdspException(retCode,errCode,errMsg);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return xdspBatch;

	}

	public static int batch_connect_multi(String pool_name, String dbname, String ownname, String tabname, String colname)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{

		int xdspBatch = 0;

		XdspNative.propertyInitialize();

		// Connects by pool name and the database, owner, table and column names. The returned
		// handle is used with the batch crypto calls and batch_close.
		xdspBatch = XdspNative.nm_batch_connect_pool(pool_name, dbname, ownname, tabname, colname);

		if (xdspBatch == -1)		// Throws XDSP Exception
		{
			Exception e = getXdspException(retCode,errCode,errMsg);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return xdspBatch;
	}

	/**
	 * batch_encrypt.
	 *
	 * @param      xdspBatch, input_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */

	public static byte[] batch_encrypt(int xdspBatch, byte[] input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;

		// input_data must be non-null; a null array throws NullPointerException at its length
		// before the native call. There is no empty-input shortcut, so an empty array goes to the
		// native side.
		result = nm_batch_encrypt(xdspBatch, input_data, input_data.length);
		if (result == null)		// Throws XDSP Exception
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}

	/**
	 * batch_decrypt.
	 *
	 * @param      xdspBatch, enc_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */
	public static byte[] batch_decrypt(int xdspBatch, byte[] enc_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;

		// Same contract as batch_encrypt: enc_data must be non-null, and a null native result is
		// mapped through getXdspException.
		result = nm_batch_decrypt(xdspBatch, enc_data, enc_data.length);
		if (result == null)		// Throws XDSP Exception
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}

	/**
	 * batch_masking.
	 *
	 * @param      xdspBatch, input_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */
	public static byte[] batch_masking(int xdspBatch, byte[] input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;

		// Same contract as batch_encrypt, using the native masking routine on the batch handle.
		result = nm_batch_masking(xdspBatch, input_data, input_data.length);
		if (result == null) 
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}

	/**
	 * batch_encrypt64.
	 *
	 * @param      xdspBatch, input_data
	 * @return     : String
	 * @exception  : XdspException
	 */

	public static String batch_encrypt64(int xdspBatch, byte[] input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{

		byte[] result = null;

		// On success the bytes are decoded with the platform default charset. The return null
		// after the throw chain is reached only if none of the branches throws.
		result = nm_batch_encrypt64(xdspBatch, input_data, input_data.length);
		if (result == null) 
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
			return null;
		}

		return new String(result);
	}

	/**
	 * batch_decrypt64.
	 *
	 * @param      xdspBatch, enc_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */

	public static byte[] batch_decrypt64(int xdspBatch, String enc_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;
		// enc_data must be non-null, because getBytes is called on it directly. The bytes use the
		// platform default charset before being passed on.
		result = enc_data.getBytes();

		result = nm_batch_decrypt64(xdspBatch, result, result.length);
		if (result == null) 
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}

	/**
	 * batch_masking64.
	 *
	 * @param      xdspBatch, input_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */

	public static byte[] batch_masking64(int xdspBatch, String input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{

		byte[] result = null;
		// The input string is converted with the platform default charset, and the masked bytes
		// are returned unchanged.
		result = input_data.getBytes();
		result = nm_batch_masking64(xdspBatch, result, result.length);
		if (result == null) 
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}


	/**
	 * fast_batch_encrypt64.
	 *
	 * @param      host, user_id, auth_data, dbmid, ip, input_data
	 * @return     : String
	 * @exception  : XdspException
	 */

	public static String fast_batch_encrypt64(String host, String user_id, String auth_data, String dbmid,
											  String ip, byte[] input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;

		// The fast calls take credentials and target directly instead of a handle, so the shared
		// instance is initialized first on every call.
		XdspNative.propertyInitialize();

		// input_data must be non-null. On success the bytes are decoded with the platform default
		// charset.
		result = nm_fast_batch_encrypt64(host, user_id, auth_data, dbmid, ip, input_data, input_data.length);
		if (result == null) 
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
			return null;
		}
		return new String(result);
	}

	/**
	 * fast_batch_decrypt64.
	 *
	 * @param      host, user_id, auth_data, dbmid, ip, enc_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */

	public static byte[] fast_batch_decrypt64(String host, String user_id, String auth_data, String dbmid,
											  String ip, String enc_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;

		XdspNative.propertyInitialize();

		// enc_data must be non-null. It is converted with the platform default charset before the
		// native call.
		byte[] input_data = enc_data.getBytes();
		result = nm_fast_batch_decrypt64(host, user_id, auth_data, dbmid, ip, input_data, input_data.length);
		if (result == null) 
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}


	/**
	 * batch_close.
	 *
	 * @param      xdspBatch
	 * @exception  : XdspException
	 */
	public static void batch_close(int xdspBatch) throws XdspException
	{
		// The native close returns nothing, so a nonzero retCode afterwards is treated as failure.
		XdspNative.nm_batch_close(xdspBatch);
		if (retCode != XDSP_SUCCESS)		// Throws XDSP Exception
		{
			throw new XdspException(retCode,errMsg);
		}
	}

	/**
	 * fast_close.
	 *
	 * @param      host, user_id, auth_data, dbmid
	 * @exception  : XdspException
	 */
	public static void fast_close(String host, String user_id, String auth_data, String dbmid)
		throws XdspException
	{
		int xdspResult = -1;
		// Unlike batch_close, this checks the native return value. The exception still takes its
		// code from retCode.
		xdspResult = XdspNative.nm_fast_close(host, user_id, auth_data, dbmid);
		if (xdspResult != XDSP_SUCCESS)		// Throws XDSP Exception
		{
			throw new XdspException(retCode,errMsg);
		}
	}

	/**
	 * sync_connect.
	 *
	 * @param      host, port, is_update, user_id, auth_data, dbmid, ip, log_xdsp, log_oper
	 * @return     : connection handle
	 * @exception  : XdspException
	 */
	public static int sync_connect(String host, int port, int is_update, String user_id, String auth_data, String dbmid,
							 String ip, String log_xdsp, String log_oper)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{

		int xdspConn = 0;

		XdspNative.propertyInitialize();
		// The nine arguments are forwarded positionally to nm_sync_connect. A result of -1 is the
		// only failure value.
		xdspConn = XdspNative.nm_sync_connect(host, port, is_update , user_id, auth_data, dbmid, ip, log_xdsp, log_oper);

		if (xdspConn == -1)		// Throws XDSP Exception
		{
			Exception e = getXdspException(retCode,errCode,errMsg);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return xdspConn;

	}

	public static int sync_connect_multi(String pool_name, String dbname, String ownname, String tabname, String colname)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{

		int xdspConn = 0;

		XdspNative.propertyInitialize();

		// Same pool-based lookup as batch_connect_multi, but the handle is for the sync calls and
		// sync_close.
		xdspConn = XdspNative.nm_sync_connect_pool(pool_name, dbname, ownname, tabname, colname);

		if (xdspConn == -1)		// Throws XDSP Exception
		{
			Exception e = getXdspException(retCode,errCode,errMsg);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return xdspConn;
	}

	/**
	 * sync_close.
	 *
	 * @param      xdspConn
	 * @exception  : XdspException
	 */
	public static void sync_close(int xdspConn)
		throws XdspException
	{
		// Same pattern as close: success is judged from retCode after the void native call.
		XdspNative.nm_sync_close(xdspConn);
		if (retCode != XDSP_SUCCESS)		// Throws XDSP Exception
		{
			throw new XdspException(retCode,errMsg);
		}
	}

	/**
	 * sync_encrypt.
	 *
	 * @param      xdspConn, input_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */

	public static byte[] sync_encrypt(int xdspConn, byte[] input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;

		// input_data must be non-null. A null native result becomes the exception chosen by
		// getXdspException.
		result = nm_sync_encrypt(xdspConn, input_data, input_data.length);
		if (result == null)		// Throws XDSP Exception
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}

	/**
	 * sync_decrypt.
	 *
	 * @param      xdspConn, enc_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */
	public static byte[] sync_decrypt(int xdspConn, byte[] enc_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;

		// Same contract as sync_encrypt on the decrypt side; enc_data must be non-null.
		result = nm_sync_decrypt(xdspConn, enc_data, enc_data.length);
		if (result == null)		// Throws XDSP Exception
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}

	/**
	 * sync_masking.
	 *
	 * @param      xdspConn, input_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */
	public static byte[] sync_masking(int xdspConn, byte[] input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;

		// Same contract as sync_encrypt, using the native masking routine on the sync handle.
		result = nm_sync_masking(xdspConn, input_data, input_data.length);
		if (result == null) 
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}

	/**
	 * sync_encrypt64.
	 *
	 * @param      xdspConn, input_data
	 * @return     : String
	 * @exception  : XdspException
	 */

	public static String sync_encrypt64(int xdspConn, byte[] input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{

		byte[] result = null;

		// On success the bytes are decoded with the platform default charset. The return null
		// after the throw chain is reached only if no branch throws.
		result = nm_sync_encrypt64(xdspConn, input_data, input_data.length);
		if (result == null) 
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
			return null;
		}

		return new String(result);
	}

	/**
	 * sync_decrypt64.
	 *
	 * @param      xdspConn, enc_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */

	public static byte[] sync_decrypt64(int xdspConn, String enc_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;
		// enc_data must be non-null. It is converted with the platform default charset before
		// decryption.
		result = enc_data.getBytes();

		result = nm_sync_decrypt64(xdspConn, result, result.length);
		if (result == null) 
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}

	/**
	 * sync_masking64.
	 *
	 * @param      xdspConn, input_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */

	public static byte[] sync_masking64(int xdspConn, String input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{

		byte[] result = null;
		// The input string is converted with the platform default charset, and the masked bytes
		// are returned as received.
		result = input_data.getBytes();
		result = nm_sync_masking64(xdspConn, result, result.length);
		if (result == null) 
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}


	/**
	 * fast_sync_encrypt64.
	 *
	 * @param      host, user_id, auth_data, dbmid, ip, input_data
	 * @return     : String
	 * @exception  : XdspException
	 */

	public static String fast_sync_encrypt64(String host, String user_id, String auth_data, String dbmid,
											  String ip, byte[] input_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;

		// Like the fast batch calls, this initializes the shared instance on each call before the
		// handle-free native request.
		XdspNative.propertyInitialize();

		result = nm_fast_sync_encrypt64(host, user_id, auth_data, dbmid, ip, input_data, input_data.length);
		if (result == null)
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
			return null;
		}
		return new String(result);
	}

	/**
	 * fast_sync_decrypt64.
	 *
	 * @param      host, user_id, auth_data, dbmid, ip, enc_data
	 * @return     : byte[]
	 * @exception  : XdspException
	 */

	public static byte[] fast_sync_decrypt64(String host, String user_id, String auth_data, String dbmid,
											  String ip, String enc_data)
		throws XdspException, XdspIOException, XdspServerNotAvailableException
	{
		byte[] result = null;

		XdspNative.propertyInitialize();

		// enc_data must be non-null. The decrypted bytes are returned as received, and a null
		// result is mapped through getXdspException.
		byte[] input_data = enc_data.getBytes();
		result = nm_fast_sync_decrypt64(host, user_id, auth_data, dbmid, ip, input_data, input_data.length);
		if (result == null) 
		{
			Exception e = getXdspException(retCode,errCode);
			if(e instanceof XdspServerNotAvailableException)
				throw (XdspServerNotAvailableException)e;
			else if(e instanceof XdspIOException)
				throw (XdspIOException)e;
			else if(e instanceof XdspException)
				throw (XdspException)e;
		}
		return result;
	}

}

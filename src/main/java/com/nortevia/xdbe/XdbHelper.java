/*
 * Wraps a native encryption service behind instance methods that connect once and then encrypt,
 * decrypt or hash strings, alongside static Plugin_ methods that drive a separately loaded native
 * library by an explicit handle. An instance holds a mode and either direct address credentials or
 * a pool name. Connect checks these, then in batch or sync mode reuses a handle already stored in
 * the class-wide table under a key built from the mode and connection fields, or opens a new one
 * and stores it. Encrypt and Decrypt connect lazily when no handle is held and route each call by
 * mode. When disabled, most operations return their input unchanged.
 */
package com.nortevia.xdbe;

import java.security.MessageDigest;
import java.util.Hashtable;

public class XdbHelper
{
    /**
     * Within this class these are called only by the Plugin_ methods, and they need the library
     * that Plugin_Startup loads.
     */
    public static native void _Startup();
    public static native void _Shutdown();
    public static native int _Connect(int nMode, String addr, int port, String userid, String userpw, 
                                      String dbname, String ownname, String tabname, String colname);
    public static native void _Close(int handle);
    public static native String _Encrypt(int handle, String plain);
    public static native String _Decrypt(int handle, String encdt);
    public static native String _Hash(int nMode, String plain);

    //using with each instance mode(ex. pool,connect...)
    //HashTable(Key:unique key for mode or connect info, Value:handle index)
    private static Hashtable _tPool = new Hashtable();
    /**
     * Selects which validation, key form and native connect call Connect uses: true after the
     * pool-name overload, false after the address overload.
     */
    private boolean m_bUsePool = false;

    /**
     * SetMode keeps this in step with m_nMode; false turns the instance operations into
     * pass-throughs and makes Connect report success.
     */
    public boolean m_bUseXdb = true;
    public int m_nMode = 2;    //-1: disabled, 0: normal, 1: batch, 2: sync

    /**
     * A negative value means no handle; IsConnected tests it, and Encrypt and Decrypt reconnect
     * while it is negative.
     */
    private int m_nHandle = -1;
    private String m_sPoolName = "";
    /**
     * Fetched after a normal-mode connect and sent with each normal-mode encrypt and decrypt
     * request; batch and sync calls do not use it.
     */
    private String m_sDBMID = "";

    private String m_sIP = "127.0.0.1";
    private int m_nPort = 9320;
    private String m_sSlaveIP = "";
    private int m_nSlavePort = 0;
    private String m_sUserID = "";
    private String m_sPassword = "";
    private String m_sDatabase = "";
    private String m_sOwner = "";
    private String m_sTable = "";
    private String m_sColumn = "";
    /**
     * Key under which this instance stored a new handle in the shared table; Disconnect removes
     * that entry, and it is cleared whenever the handle is reset.
     */
    private String m_sKey = "";

    /**
     * Class-wide state read by the Plugin_ methods, separate from each instance's mode fields;
     * _bStarted records whether the plugin library has been started.
     */
    public static boolean _bStarted = false;
    public static boolean _bPlugin_UseXdb = true;
    public static int _nPlugin_Mode = 2;

    public XdbHelper()
    {

    }
   
    /**
     * Returns -1 when the key has no entry, the same value used for "no handle" elsewhere; the
     * table methods synchronize on the class so concurrent instances see consistent entries.
     */
    public synchronized static int _GetHandle(String key)
    {
        Object tmpint = _tPool.get(key);
        if (tmpint == null)
        {
            return -1;
        }
        
        return ((Integer) tmpint).intValue();
    }

    /**
     * Replaces any handle already stored under the same key.
     */
    public synchronized static void _SetHandle(String key, int idx)
    {
        _tPool.put(key, Integer.valueOf(idx));
        return;
    }

    public synchronized static void _RemoveHandle(String key)
    {
        _tPool.remove(key);
        return;
    }


    /**
     * Only -1 disables the instance; any other value enables it and is stored as given.
     */
    public void SetMode(int nMode)
    {
        if(nMode == -1) m_bUseXdb = false;
        else m_bUseXdb = true;

        m_nMode = nMode;
    }

    public int GetMode()
    {
        return m_nMode;
    }

    /**
     * Tries the primary address first and, only if that fails, the slave with the same
     * credentials, so the stored address and port end as those of the last attempt made.
     */
    public boolean Connect(String addr, int port, String slaveaddr, int slaveport, String userid,
        String userpw, String dbname, String ownname, String tabname, String colname)
    {
        boolean ret = false;

        m_sSlaveIP = slaveaddr;
        m_nSlavePort = slaveport;

        ret = Connect(addr, port, userid, userpw, dbname, ownname, tabname, colname);

        if(ret == false) 
        {
            ret = Connect(slaveaddr, slaveport, userid, userpw, dbname, ownname, tabname, colname);
        }

        return ret;
    }

    /**
     * Stores direct-connection settings for a later parameterless Connect, including the lazy one
     * in Encrypt and Decrypt.
     */
    public boolean Connect(String addr, int port, String userid, String userpw, 
        String dbname, String ownname, String tabname, String colname)
    {
        // Returns before storing anything, so a disabled instance keeps its earlier settings.
        if(m_bUseXdb == false) return true;

        m_sIP = addr;
        m_nPort = port;
        m_sUserID = userid;
        m_sPassword = userpw;

        m_sDatabase = dbname;
        m_sOwner = ownname;
        m_sTable = tabname;
        m_sColumn = colname;

        m_bUsePool = false;

        return Connect();
    }

    /**
     * Unlike the address overload, this stores its settings even when the instance is disabled;
     * the parameterless Connect then returns true.
     */
    public boolean Connect(String poolname, String dbname, String ownname,
        String tabname, String colname)
    {
        m_sPoolName = poolname;

        m_sDatabase = dbname;
        m_sOwner = ownname;
        m_sTable = tabname;
        m_sColumn = colname;

        m_bUsePool = true;

        return Connect();
    }

    /**
     * Returns false without contacting the service when a required stored field is empty or the
     * port is not positive, and turns every exception from the native calls into false.
     */
    public boolean Connect()
    {
        boolean ret = true;

        if(m_bUseXdb == false) return true;

        // mode check
        if(m_bUsePool)
        {
            if("".equals(m_sPoolName)) return false;
        }
        else
        {
            if("".equals(m_sIP) || m_nPort <=0 || "".equals(m_sUserID) || "".equals(m_sPassword))
                return false;
        }

        if("".equals(m_sDatabase) || "".equals(m_sOwner) || "".equals(m_sTable) || "".equals(m_sColumn))
            return false;

        try
        {
            // Batch and sync handles are shared between instances through the table; normal-mode
            // handles belong to this instance and are never stored.
            if(m_nMode > 0)
            {
                //check pool info already connected
                String key = "";
                // Fields are joined with no separator; for example mode 2, pool "p1", database
                // "db", owner "own", table "t" and column "c" give the key "2p1dbowntc".
                if(m_bUsePool)
                    key = m_nMode + m_sPoolName + m_sDatabase + m_sOwner + m_sTable + m_sColumn;
                else
                    key = m_nMode + m_sIP + m_nPort + m_sUserID + m_sPassword + m_sDatabase
                        + m_sOwner + m_sTable + m_sColumn;
                int nH = _GetHandle(key);
                // An existing handle for the same key is reused instead of opening another
                // connection.
                if(nH >= 0) 
                {
                    m_nHandle = nH;
                    return true;
                }

                if(m_bUsePool)
                {
                    if(m_nMode == 1)
                        m_nHandle = XdspNative.batch_connect_multi(m_sPoolName, m_sDatabase, m_sOwner,
                            m_sTable, m_sColumn);
                    else if(m_nMode == 2)
                        m_nHandle = XdspNative.sync_connect_multi(m_sPoolName, m_sDatabase, m_sOwner,
                            m_sTable, m_sColumn);
                }
                else
                {
                    if(m_nMode == 1)
                        m_nHandle = XdspNative.batch_connect(m_sIP, m_nPort, 5,
                            m_sUserID, m_sPassword, m_sDatabase, m_sOwner, m_sTable, m_sColumn);
                    else if(m_nMode == 2)
                        m_nHandle = XdspNative.sync_connect(m_sIP, m_nPort, 5,
                            m_sUserID, m_sPassword, m_sDatabase, m_sOwner, m_sTable, m_sColumn);
                }

                // Only a successful handle is stored, so a failed attempt leaves no entry and a
                // later Connect tries again.
                if(m_nHandle < 0) ret = false;
                else 
                {
                    _SetHandle(key, m_nHandle);
                    m_sKey = key;
                }
            }
            else    //normal mode
            {
                // Normal mode connects with address and credentials only; the database, owner,
                // table and column are resolved separately into the DBMID.
                m_nHandle = XdspNative.connect(m_sIP, m_nPort, 5, m_sUserID, m_sPassword);
                if(m_nHandle < 0) ret = false;
                else 
                {
                    m_sDBMID = XdspNative.get_dbmid(m_sDatabase, m_sOwner, m_sTable, m_sColumn);
                    // A null or empty DBMID counts as failure, and the connection is closed, so a
                    // retried Connect does not leave it open.
                    if(m_sDBMID == null || "".equals(m_sDBMID))
                    {
                        ret = false;
                        Disconnect();
                    }
                }
            }
        }
        catch(XdspServerNotAvailableException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
            ret = false;
        }
        catch(XdspIOException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
            ret = false;
        }
        catch(XdspException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
            ret = false;
        }
        catch(Exception e)
        {
            System.out.println(e);
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    public boolean IsConnected()
    {
        if(m_nHandle >= 0) return true;
        return false;
    }

    /**
     * In batch and sync modes this returns at once, leaving the handle open and in the shared
     * table for other instances; only normal mode closes it, through Disconnect.
     */
    public void Close()
    {
        if(m_bUseXdb == false) return;

        if(m_nMode > 0)
        {
            return;
        }
        else if(m_nMode == 0)
        {
            Disconnect();
        }

        m_nHandle = -1;
        m_sKey = "";
        m_sDBMID = "";
    }

    /**
     * Removes this instance's table entry and closes the handle with the close call matching the
     * mode; a batch or sync handle closed here may also be held by other instances that reused it
     * by key.
     */
    public void Disconnect()
    {
        if(m_bUseXdb == false) return;

        //remove pool info
        _RemoveHandle(m_sKey);

        try
        {
            if(m_nMode == 1)
                XdspNative.batch_close(m_nHandle);

            else if(m_nMode == 2)
                XdspNative.sync_close(m_nHandle);

            else 
                XdspNative.close(m_nHandle);
        }
        catch(XdspException e)
        {
            // A close error is only printed; the fields below are reset regardless.
            e.printStackTrace();
        }

        m_nHandle = -1;
        m_sKey = "";
        m_sDBMID = "";
    }
    
    /**
     * Returns the service's text for the default-charset bytes of the input, or null when a call
     * throws.
     */
    public String Encrypt(String plain)
    {
        if(m_bUseXdb == false) return plain;

        if(plain == null || plain == "" || plain.length() == 0) return plain;

        // Connects lazily from the stored settings when no handle is held.
        if(IsConnected() == false) Connect();

        try
        {
            if(m_nMode == 1) 
                return XdspNative.batch_encrypt64(m_nHandle, plain.getBytes());
    
            if(m_nMode == 2) 
                return XdspNative.sync_encrypt64(m_nHandle, plain.getBytes());

            // Normal mode sends the DBMID fetched at connect time with the request.
            return XdspNative.encrypt64_request(m_nHandle, 30, m_sDBMID, plain.getBytes());
        }
        catch(XdspServerNotAvailableException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
        }
        catch(XdspIOException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
        }
        catch(XdspException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
            // Only this catch drops the handle, so the next Encrypt or Decrypt opens a fresh
            // connection; the narrower catches above keep the handle.
            _RemoveHandle(m_sKey);
            m_nHandle = -1;
            m_sKey = "";
            m_sDBMID = "";
        }
        catch(Exception e2)
        {
            System.out.println(e2);
            e2.printStackTrace();
        }
        
        return null;
    }

    /**
     * Decrypted bytes are turned back into text with the platform default charset.
     */
    public String Decrypt(String cipher)
    {
        if(m_bUseXdb == false) return cipher;

        if(cipher == null || cipher == "" || cipher.length() == 0) return cipher;

        if(IsConnected() == false) Connect();

        try
        {
            if(m_nMode == 1) 
                return new String(XdspNative.batch_decrypt64(m_nHandle, cipher));

            if(m_nMode == 2) 
                return new String(XdspNative.sync_decrypt64(m_nHandle, cipher));

            return new String(XdspNative.decrypt64_request(m_nHandle, 30, m_sDBMID, cipher));
        }
        catch(XdspServerNotAvailableException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
        }
        catch(XdspIOException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
        }
        catch(XdspException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
            _RemoveHandle(m_sKey);
            m_nHandle = -1;
            m_sKey = "";
            m_sDBMID = "";
        }
        catch(Exception e2)
        {
            System.out.println(e2);
            e2.printStackTrace();
            // For a non-Xdsp exception the connection is closed and reopened before returning
            // null; the input is not retried.
            Disconnect();
            Connect();
        }
        return null;
    }
    
    /**
     * Digests with the algorithm id passed in, not through m_nHandle, and does not connect first.
     */
    public String Hash(int algId, String plain)
    {
        if(m_bUseXdb == false) return plain;

        if(plain == null || plain == "" || plain.length() == 0) return plain;

        try
        {
            return XdspNative.hash64(algId, plain.getBytes());
        }
        catch(XdspException e)
        {
            System.out.println(e);
            e.printStackTrace();
        }
        catch(Exception e)
        {
            System.out.println(e);
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Encrypts in one call with connection details passed per call, ignoring the instance's handle
     * and stored settings; normal mode returns null without calling the service.
     */
    public String FastEncrypt(String addr, String userid, String userpw, String pooltype, String poolname, String plain)
    {
        if(m_bUseXdb == false) return plain;

        if(m_nMode == 0) return null;

        if(plain == null || plain == "" || plain.length() == 0) return plain;

        String ret = null;
        try
        {
            if(m_nMode == 1) 
                ret = XdspNative.fast_batch_encrypt64(addr, userid, userpw, pooltype, poolname, plain.getBytes());
    
            if(m_nMode == 2) 
                ret = XdspNative.fast_sync_encrypt64(addr, userid, userpw, pooltype, poolname, plain.getBytes());

            return ret;
        }
        catch(XdspServerNotAvailableException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
        }
        catch(XdspIOException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
        }
        catch(XdspException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
        }
        catch(Exception e2)
        {
            System.out.println(e2);
            e2.printStackTrace();
        }
        
        return null;
    }

    /**
     * Per-call counterpart of Decrypt, independent of the instance's handle; normal mode returns
     * null without calling the service.
     */
    public String FastDecrypt(String addr, String userid, String userpw, String pooltype, String poolname, String cipher)
    {
        if(m_bUseXdb == false) return cipher;

        if(m_nMode == 0) return null;

        if(cipher == null || cipher == "" || cipher.length() == 0) return cipher;

        String ret = null;
        try
        {
            if(m_nMode == 1) 
                ret = new String(XdspNative.fast_batch_decrypt64(addr, userid, userpw, pooltype, poolname, cipher));

            if(m_nMode == 2) 
                ret = new String(XdspNative.fast_sync_decrypt64(addr, userid, userpw, pooltype, poolname, cipher));

            return ret;
        }
        catch(XdspServerNotAvailableException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
        }
        catch(XdspIOException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
        }
        catch(XdspException e1)
        {
            System.out.println(e1);
            e1.printStackTrace();
        }
        catch(Exception e2)
        {
            System.out.println(e2);
            e2.printStackTrace();
        }
        
        return null;
    }

    //SHA1(using java local lib.)
    public String SHA1(String plain)
    {
        if(m_bUseXdb == false) return plain;

        if(plain == null || plain == "" || plain.length() == 0) return plain;

        MessageDigest MD = null;
        byte[] digested = new byte[40];
        String ret = "";
        StringBuffer text = new StringBuffer();
         
        try 
        {
            MD = MessageDigest.getInstance("SHA-1");
            // Each char up to U+00FF becomes one byte, so for such text the byte count equals
            // plain.length().
            MD.update(plain.getBytes("iso-8859-1"), 0, plain.length());
            digested = MD.digest();
    		
            // Each digest byte becomes two hex digits, high nibble first: the do-while runs twice
            // (idx 0, then 1) and switches c to the low nibble after the first digit. For example
            // byte 0xA7 gives c=10, then 'a', then c=7, then '7'; the 20-byte SHA-1 digest yields
            // 40 digits, uppercased afterwards.
            for(int i=0; i < digested.length ; i++)
            {
                int c = (digested[i] >>> 4) & 0xf;
                int idx = 0;
                do  
                {
                    if (0 <= c && c<= 9) text.append( (char)('0' + c) );
                    else text.append( (char)('a' + (c-10)) );
                    c = digested[i] & 0xf;
                }
                while(idx++ < 1);
            }
            ret = text.toString();
            ret = ret.toUpperCase();
        } 
        catch (Exception e) 
        {
            System.out.println(e);
            e.printStackTrace();
            return null;
        }

        return ret;
    }

    /**
     * Not synchronized itself; Plugin_Connect calls it under the class lock on first use.
     */
    public static void Plugin_Startup()
    {
        System.loadLibrary("xhpr");
        _Startup();

        _bStarted = true;
    }

    /**
     * Clearing the flag makes the next Plugin_Connect start the library again.
     */
    public static void Plugin_Shutdown()
    {
        _Shutdown();

        _bStarted = false;
    }

    /**
     * Class-wide: it affects every Plugin_ call and is the mode passed to the native connect.
     */
    public static void Plugin_SetMode(int nMode)
    {
        if(nMode == -1) _bPlugin_UseXdb = false;
        else _bPlugin_UseXdb = true;

        _nPlugin_Mode = nMode;
    }

    /**
     * An instance method, but it returns the class-wide plugin mode.
     */
    public int Plugin_GetMode()
    {
        return _nPlugin_Mode;
    }

    /**
     * When the plugin is disabled any handle counts as connected, matching the 0 that
     * Plugin_Connect returns then.
     */
    public static boolean Plugin_IsConnected(int handle)
    {
        if(_bPlugin_UseXdb == false) return true;

        if(handle >= 0) return true;
        return false;
    }

    public static int Plugin_Connect(String addr, int port, String userid, String userpw, 
        String dbname, String ownname, String tabname, String colname)
    {
        // Returns 0 without starting the library when the plugin is disabled.
        if(_bPlugin_UseXdb == false) return 0;

        // One lock, so that threads connecting at the same time run the startup once.
        synchronized(XdbHelper.class)
        {
            if(_bStarted == false) Plugin_Startup();
        }

        // The library is already started by this point, so even a call rejected here starts it.
        if("".equals(addr) || port <=0 || "".equals(userid) || "".equals(userpw))
            return -1;

        if("".equals(dbname) || "".equals(ownname) || "".equals(tabname) || "".equals(colname))
            return -1;

        int ret = -1;
        try
        {
            // The native result is returned as the handle; a negative value is what
            // Plugin_IsConnected treats as not connected.
            ret = _Connect(_nPlugin_Mode, addr, port, userid, userpw, dbname, ownname, tabname, colname);
        }
        catch(Exception e)
        {
            System.out.println(e);
            e.printStackTrace();
            ret = -1;
        }

        return ret;
    }

    public static void Plugin_Close(int handle)
    {
        if(_bPlugin_UseXdb == false) return;

        try
        {
            _Close(handle);
        }
        catch(Exception e)
        {
            System.out.println(e);
            e.printStackTrace();
        }

        return;
    }

    public static String Plugin_Encrypt(int handle, String plain)
    {
        if(_bPlugin_UseXdb == false) return plain;

        if(plain == null || plain == "" || plain.length() == 0) return plain;

        try
        {
            return _Encrypt(handle, plain);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }

    public static String Plugin_Decrypt(int handle, String cipher)
    {
        if(_bPlugin_UseXdb == false) return cipher;

        if(cipher == null || cipher == "" || cipher.length() == 0) return cipher;

        try
        {
            return _Decrypt(handle, cipher);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }

    public static String Plugin_Hash(int handle, String plain)
    {
        if(_bPlugin_UseXdb == false) return plain;

        if(plain == null || plain == "" || plain.length() == 0) return plain;

        try
        {
            // The value named handle is passed to _Hash as its mode argument.
            return _Hash(handle, plain);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }
}

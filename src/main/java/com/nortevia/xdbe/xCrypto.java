/*
 * Exposes a native crypto library through static methods. A static initializer loads the library
 * once when the class is initialized and records any load failure as text instead of throwing, so
 * LibError can report it later. Callers register a configuration natively, then pass a configinfo
 * string to encrypt, decrypt and hash byte data, single values or arrays; the String overloads
 * convert with the platform default charset in both directions. Check reads xdsp_pool.properties
 * from the classpath and can create empty log and data files to test the configured paths.
 */
package com.nortevia.xdbe;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

public class xCrypto
{
    /**
     * Only SetMode and GetMode touch this value; no other method here reads it.
     */
    private static int _nMode = 2;
    /**
     * Stays empty when the library loads; otherwise holds the error text captured during class
     * initialization.
     */
    private static String _sLoadErr = "";

    /**
     * Catching the link error keeps class initialization from failing when the library is missing;
     * each native call then fails on its own with UnsatisfiedLinkError.
     */
    static
    {
        try 
        {
            System.loadLibrary("jcrypto");
        }
        catch (SecurityException e1)
        {
            _sLoadErr = e1.toString();
            System.out.println(e1);
        }
        catch (UnsatisfiedLinkError e2)
        {
            _sLoadErr = e2.toString();
            System.out.println(e2);
        }
        catch (Exception e3)
        {
            _sLoadErr = e3.toString();
            System.out.println(e3);
        }
    }

    public native static int SetLibPath(String apiPath);
    public native static int GetProperties(String addr, String userid, String userpw,
                            String dbname, String ownname, String tabname, String colname,
                            String version);
    public native static int Register(String addr, int port, String userid, int type,
                                      String pooltype, int method, String dbname, String ownname,
                                      String tabname, String colname, String keyinfo,
                                      String version);
    public native static int RegisterEx(String addr, int port, String userpw, String dbname, 
                                        String ownname, String tabname, String colname,
                                        String version);
    public native static int Unregister(String configinfo);
    public native static void Close(String configinfo);
    public native static byte[] EncryptBin(String configinfo, byte[] plain);       //for binary input
    public native static byte[] DecryptBin(String configinfo, byte[] cipher);      //for binary input
    public native static byte[] HashBin(int hmode, byte[] plain);                  //for binary input
    public native static byte[] Encrypt(String configinfo, byte[] plain);
    public native static byte[] Decrypt(String configinfo, byte[] cipher);
    public native static byte[] Hash(int hmode, byte[] plain);
    public native static byte[][] Encrypt(String configinfo, byte[][] plain);
    public native static byte[][] Decrypt(String configinfo, byte[][] cipher);
    public native static byte[][] Hash(int hmode, byte[][] plain);
    public native static String FastEncrypt(String pool_name, String plain);
    public native static String FastDecrypt(String pool_name, String cipher);
    public native static String FastHash(int hmode, String plain);
    public native static byte[] GetLastError();
    public native static byte[] TestProc(byte[] in);

    public static int Plugin_SetLibPath(String apiPath)
    {
        return SetLibPath(apiPath);
    }

    public static String Plugin_FastEnc(String pool_name, String data)
    {
        return FastEncrypt(pool_name, data);
    }

    public static String Plugin_FastDec(String pool_name, String data)
    {
        return FastDecrypt(pool_name, data);
    }

    public static String Plugin_FastHash(int hmode, String data)
    {
        return FastHash(hmode, data);
    }

    /**
     * Null input is returned as is; a null from the native call gives null rather than an
     * exception.
     */
    public static String Encrypt(String configinfo, String plain)
    {
        if(plain == null || plain == "") return plain;

        byte[] btemp = Encrypt(configinfo, plain.getBytes());
        if(btemp == null) return null;

        return new String(btemp);
    }

    public static String Decrypt(String configinfo, String cipher)
    {
        if(cipher == null || cipher == "") return cipher;

        // The cipher text is passed as its default-charset bytes, and the result is read back as
        // text the same way.
        byte[] btemp = Decrypt(configinfo, cipher.getBytes());
        if(btemp == null) return null;

        return new String(btemp);
    }

    public static String Hash(int hmode, String plain)
    {
        if(plain == null || plain == "") return plain;

        byte[] btemp = Hash(hmode, plain.getBytes());
        if(btemp == null) return null;

        return new String(btemp);
    }

    public static String Error()
    {
        // Converts the native error bytes with the platform default charset.
        return new String(GetLastError());
    }

    public static String LibError()
    {
        return _sLoadErr;
    }

    public static String TEST()
    {
        // Returns a constant without touching the native library, so it works even when loading
        // failed.
        return "TEST...123";
    }

    public static String Plugin_TestProc(String in)
    {
        if(in == null || in == "") return in;

        byte[] btemp = TestProc(in.getBytes());
        if(btemp == null) return null;

        return new String(btemp);
    }

    public static int Plugin_Register(String addr, int port, String userid, int type,
                                      String pooltype, int method, String dbname, String ownname,
                                      String tabname, String colname, String keyinfo, String version)
    {
        return Register(addr, port, userid, type, pooltype, method, dbname, ownname, tabname, colname, keyinfo, version);
    }

    public static int Plugin_RegisterEx(String addr, int port, String userpw, String dbname, 
                                        String ownname, String tabname, String colname, String version)
    {
        return RegisterEx(addr, port, userpw, dbname, ownname, tabname, colname, version);
    }

    public static int GetMode()
    {
        return _nMode;
    }

    public static void SetMode(int nMode)
    {
        _nMode = nMode;
    }

    /**
     * Builds a status report instead of throwing: each stage extends the message, and a failure
     * replaces it. Resources come from the thread's context class loader, falling back to the
     * system loader.
     */
    public static String Check(boolean bCreate)
    {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null)
            cl = ClassLoader.getSystemClassLoader();

        String sMsg = "";
        String sFile = "";

        InputStream is = cl.getResourceAsStream("xdsp_pool.properties");
        Properties props = new Properties();
        try
        {
            // A missing resource gives a null stream, so load throws and the outer catch reports
            // that the file cannot be opened.
            props.load(is);
            is.close();
            sMsg = "Properties file OK";

            try
            {
                // A missing key gives null, which appears as "null" in the report; with bCreate
                // set, a null log path makes endsWith throw, replacing the whole message with the
                // getProperty failure text.
                String confFile = props.getProperty("conf_file");
                String logPath = props.getProperty("xdsp_log_path");
                String dataPath = props.getProperty("xdsp_data_path");

                sMsg += "\nConf file:" + confFile;
                sMsg += "\nLog path:" + logPath;
                sMsg += "\nData path:" + dataPath;

                if (bCreate)
                {
                    PrintWriter pw;
                    try 
                    {
                        // a path ending in ".log" names the log file itself
                        sFile = logPath;
                        // For example "/var/x" becomes "/var/x/xCrypto.log", while
                        // "/var/x/app.log" is used as is.
                        if(logPath.endsWith(".log") == false)
                            sFile = logPath + "/" + "xCrypto.log";

                        // Opening in append mode and closing at once creates a missing file empty
                        // and leaves an existing file's content intact, so only writability is
                        // tested.
                        pw = new PrintWriter(new FileWriter(sFile, true), true);
                        pw.close();
                        sMsg += "\n\nLog file create... OK";
                    } 
                    catch (IOException e1) 
                    {
                        sMsg += "Log file create error";
                    }

                    try 
                    {
                        // The data file name is always appended to the data path, with no ".dat"
                        // check as for the log path.
                        sFile = dataPath + "/" + "xCrypto.dat";
                        pw = new PrintWriter(new FileWriter(sFile, true), true);
                        pw.close();
                        sMsg += "\n\nData file create... OK";
                    } 
                    catch (IOException e1) 
                    {
                        sMsg += "Data file create error";
                    }
                }
            }
            catch (Exception ea)
            {
                sMsg = "getProperty fail from xdsp_pool.properties";
            }
        }
        catch (Exception e)
        {
            sMsg = "Can not open xdsp_pool.properties";
        }

        return sMsg;
    }
}

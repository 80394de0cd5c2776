/*
 * Builds, from a classpath properties file, a set of named connection pools, and hands out
 * connections and native batch or sync contexts with failover across ordered pool names.
 * getInstance creates the single manager, whose constructor runs init; init reads the pool
 * definitions as plain text or as natively decrypted content and passes them to createPools.
 * createPools builds one XdspConnectionPool per definition and starts one XdspHealthChecker thread
 * per pool; both live in shared tables keyed by the full pool name. A pool marks itself
 * unavailable after repeated connect failures, lookups then skip it, and its checker probes the
 * server and restores it. Connections handed out in a context must come back through
 * freeConnectionContext so the pool's checked-out count stays right.
 */
package com.nortevia.xdbe;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * A single shared instance is kept in theManager. All pools, checkers and log calls of the inner
 * classes use this instance's tables and log settings.
 */
public class XdspConnectionManager {

    /**
     * Lower numbers are more severe. A message is written when its level is less than or equal to
     * logLevel, so log_level 2 writes fatal, warning and info messages but not trace or debug.
     */
    private static final int LOG_LEVEL_FATAL = 0;
    private static final int LOG_LEVEL_WARNING = 1;
    private static final int LOG_LEVEL_INFO = 2;
    private static final int LOG_LEVEL_TRACE = 3;
    private static final int LOG_LEVEL_DEBUG = 4;

    /**
     * Set by init from log_file, with DEFAULT_LOG_FILE_NAME as the fallback. log uses it as the
     * base for the file name.
     */
    private String logFilePath = null;

    private int logLevel;

    private static final String DEFAULT_LOG_FILE_NAME = "XdspConnectionManager.log";

    /**
     * Maps a full pool name such as "db.primary" to its pool. checkers uses the same keys for each
     * pool's health checker.
     */
    private Hashtable pools = new Hashtable();

    private Hashtable checkers = new Hashtable();

    private static XdspConnectionManager theManager;

    /**
     * Counts calls to getInstance, including calls that returned null because initialization
     * failed.
     */
    private static int clients;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // start for singleton pattern

    private XdspConnectionManager() throws Exception {
        // init returns 0 only when the configuration loaded and pools were built. Any other value
        // aborts construction, and getInstance turns that into a null result.
        if (init() != 0) {
            throw new Exception("XdspConnectionManager init fail");
        }
    }

    /**
     * Changes the threshold for every later log call, including those made by pools and health
     * checkers, because they all log through this instance.
     */
    void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Creates the manager lazily under the class lock. If construction fails, null is returned,
     * and the next call tries to construct it again.
     */
    public static synchronized XdspConnectionManager getInstance() {
        if (theManager == null) {
            try {
                theManager = new XdspConnectionManager();
            } catch (Exception e) {
                theManager = null;
            }
        }
        ++clients;
        return theManager;
    }

    // the arguments are not used; pools are always configured from xdsp_pool.properties
    public static synchronized XdspConnectionManager getInstance(String poolName, String ip, String port, String user,
        String password, int minConn, int maxConn, int faultNo, long recoveryTime, int loginTimeout) {
        if (theManager == null) {
            try {
                theManager = new XdspConnectionManager();
            } catch (Exception e) {
                theManager = null;
            }
        }
        ++clients;
        return theManager;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // END singleton methods

    public void freeConnectionContext(XdspConnectionContext context) {
        // The context records the full pool name it was taken from, so the connection goes back to
        // that same pool. pool.freeConnection synchronizes on the pool itself.
        String completePoolName = context.getCompletePoolName();
        XdspConnection conn = context.getConnection(); // 리턴될 connection
        XdspConnectionPool pool = (XdspConnectionPool) pools.get(completePoolName);
        if (pool != null) {
            pool.freeConnection(conn);
        } else {
            log(LOG_LEVEL_WARNING, "Can not found pool name, " + completePoolName +
                " in XdspConnectionManager.freeConnection()");
        }
    }

    /**
     * Tries the pools poolName.primary, poolName.secondary and so on in order, and returns a
     * context for the first pool that is available and yields a connection. Returns null when no
     * pool yields one. Synchronized on the manager, so only one caller searches at a time.
     */
    public synchronized XdspConnectionContext getConnectionContext(String poolName) {

        String basePoolName = "";
        String completePoolName = "";
        XdspConnection conn = null;
        XdspConnectionPool pool = null;
        XdspConnectionContext context = null;

        // pools.size() is the number of pools over all names, not just this poolName. The search
        // normally ends earlier, at the first suffix with no pool.
        for (int i = 0; i < pools.size(); i++) {

            switch (i) {
            case 0:
                basePoolName = poolName + ".primary";
                break;
            case 1:
                basePoolName = poolName + ".secondary";
                break;
            case 2:
                basePoolName = poolName + ".third";
                break;
            case 3:
                basePoolName = poolName + ".fourth";
                break;
            case 4:
                basePoolName = poolName + ".fifth";
                break;
            case 5:
                basePoolName = poolName + ".sixth";
                break;
            case 6:
                basePoolName = poolName + ".seventh";
                break;
            case 7:
                basePoolName = poolName + ".eighth";
                break;
            case 8:
                basePoolName = poolName + ".ninth";
                break;
            case 9:
                basePoolName = poolName + ".tenth";
                break;
            }
            completePoolName = basePoolName;
            log(LOG_LEVEL_WARNING, "connection poolname is = " + completePoolName);

            pool = (XdspConnectionPool) pools.get(completePoolName);
            conn = null;
            context = null;

            // A missing suffix ends the whole search. Example: with "db.primary" and "db.third"
            // but no "db.secondary", a failing primary gives null and third is never tried.
            if (pool == null) {
                log(LOG_LEVEL_WARNING, "Can not find pool name, " + completePoolName + " in XdspConnectionManager.getConnection()");
                return context;
            }

            // A pool marked unavailable after repeated faults is skipped in favour of the next
            // suffix until its health checker marks it available again.
            if (pool.isAvailable() == true) {

                try {
                    conn = pool.getConnection();

                    // getConnection returns null without throwing when every connection is already
                    // checked out. The search then moves on to the next suffix.
                    if (conn == null) {
                        context = null;
                        log(LOG_LEVEL_INFO, "pool connection fail, " + completePoolName +
                            " in XdspConnectionManager.getConnection()");
                        continue;
                    } else {
                        context = new XdspConnectionContext(completePoolName, conn);
                        log(LOG_LEVEL_DEBUG, "pool connection success, " + completePoolName +
                            " in XdspConnectionManager.getConnection()");
                        return context;
                    }
                } catch (XdspConnectionFaultException e) {
                    // The pool threw after exhausting its fault retries and has marked itself
                    // unavailable. The loop goes on to the next suffix.
                    context = null;
                    log(LOG_LEVEL_WARNING, "pool connection fault occured, " + completePoolName +
                        " in XdspConnectionManager.getConnection()");
                }
            } else {
                log(LOG_LEVEL_WARNING, "connectionPool is not availbale poolname is = " + completePoolName);
            }
        }
        return context;
    }

    /**
     * Uses the same suffix order and the same stop-at-first-missing rule as getConnectionContext.
     * It does not check availability, so a pool marked unavailable is still tried. The native
     * handle is not counted against the pool's connection limit.
     */
    public XdspBatchContext createBatchContext(String poolName, String env, String xdmid, String dbmid,
        String dbms) {
        String basePoolName = "";
        String completePoolName = "";
        XdspConnectionPool pool = null;
        XdspBatchContext context = null;

        for (int i = 0; i < pools.size(); i++) {
            switch (i) {
            case 0:
                basePoolName = poolName + ".primary";
                break;
            case 1:
                basePoolName = poolName + ".secondary";
                break;
            case 2:
                basePoolName = poolName + ".third";
                break;
            case 3:
                basePoolName = poolName + ".fourth";
                break;
            case 4:
                basePoolName = poolName + ".fifth";
                break;
            case 5:
                basePoolName = poolName + ".sixth";
                break;
            case 6:
                basePoolName = poolName + ".seventh";
                break;
            case 7:
                basePoolName = poolName + ".eighth";
                break;
            case 8:
                basePoolName = poolName + ".ninth";
                break;
            case 9:
                basePoolName = poolName + ".tenth";
                break;
            }
            completePoolName = basePoolName;
            pool = (XdspConnectionPool) pools.get(completePoolName);
            context = null;

            if (pool == null) {
                log(LOG_LEVEL_WARNING, "Can not find pool name, " + completePoolName + " in XdspConnectionManager.getConnection()");
                return context;
            }

            // Any exception from the native connect is logged, and the next suffix is tried. The
            // first context created is returned.
            try {
                context = pool.createBatchContext(env, xdmid, dbmid, dbms);
                return context;
            } catch (Exception e) {
                log(LOG_LEVEL_INFO, "create batch context in pool, " + completePoolName + ", reason : " + e.toString());
            }
        }

        return context;
    }

    /**
     * Same search as createBatchContext, but opens a native sync connection instead of a batch
     * one.
     */
    public XdspSyncContext createSyncContext(String poolName, String env, String xdmid, String dbmid,
        String dbms) {
        String basePoolName = "";
        String completePoolName = "";
        XdspConnectionPool pool = null;
        XdspSyncContext context = null;

        for (int i = 0; i < pools.size(); i++) {
            switch (i) {
            case 0:
                basePoolName = poolName + ".primary";
                break;
            case 1:
                basePoolName = poolName + ".secondary";
                break;
            case 2:
                basePoolName = poolName + ".third";
                break;
            case 3:
                basePoolName = poolName + ".fourth";
                break;
            case 4:
                basePoolName = poolName + ".fifth";
                break;
            case 5:
                basePoolName = poolName + ".sixth";
                break;
            case 6:
                basePoolName = poolName + ".seventh";
                break;
            case 7:
                basePoolName = poolName + ".eighth";
                break;
            case 8:
                basePoolName = poolName + ".ninth";
                break;
            case 9:
                basePoolName = poolName + ".tenth";
                break;
            }
            completePoolName = basePoolName;
            pool = (XdspConnectionPool) pools.get(completePoolName);
            context = null;

            if (pool == null) {
                log(LOG_LEVEL_WARNING, "Can not find pool name, " + completePoolName + " in XdspConnectionManager.getConnection()");
                return context;
            }

            try {
                context = pool.createSyncContext(env, xdmid, dbmid, dbms);
                return context;
            } catch (Exception e) {
                log(LOG_LEVEL_INFO, "create sync context in pool, " + completePoolName + ", reason : " + e.toString());
            }
        }

        return context;
    }

    /**
     * Only asks each health checker to stop. A checker exits after its current sleep, so this can
     * take up to one recovery interval. No pool connections are closed here.
     */
    public synchronized void release() {
        Enumeration allCheckers = checkers.elements();
        while (allCheckers.hasMoreElements()) {
            ((XdspHealthChecker) allCheckers.nextElement()).setRunnable(false);
        }
    }

    /**
     * Creates the manager if it does not exist yet, without counting a client. The return value is
     * always null, so callers must obtain the instance through getInstance.
     */
    public static synchronized XdspConnectionManager propertyInitialize() {
        if (theManager == null) {
            try {
                theManager = new XdspConnectionManager();
            } catch (Exception e) {
                theManager = null;
            }
        }
        return null;
    }

    // every "<poolName>.ip" key defines one pool
    private void createPools(Properties props) {
        // propertyNames also enumerates keys from default Properties, and the order is that of the
        // hash table. Pools are therefore created in no particular order.
        Enumeration propNames = props.propertyNames();
        int poolCnt = 0;
        while (propNames.hasMoreElements()) {
            String name = (String) propNames.nextElement();

            if (name.endsWith(".ip")) {
                // The pool name is the key without its last segment, so "db.primary.ip" defines
                // pool "db.primary".
                String poolName = name.substring(0, name.lastIndexOf("."));
                String ip = props.getProperty(poolName + ".ip");
                if (ip == null) {
                    log(LOG_LEVEL_FATAL, "No IP specified for " + poolName);
                    continue;
                }
                // port, user and password have no default. If one is missing, trim throws
                // NullPointerException, which escapes to init, and any pools not yet reached are
                // not created.
                String port_str = props.getProperty(poolName + ".port").trim();
                String user = props.getProperty(poolName + ".user").trim();
                String password = props.getProperty(poolName + ".password").trim();
                String mins_str = props.getProperty(poolName + ".minconn", "0").trim();
                String maxs_str = props.getProperty(poolName + ".maxconn", "0").trim();
                String faultNo_str = props.getProperty(poolName + ".faultno", "0").trim();
                String recoveryTime_str = props.getProperty(poolName + ".recoverytime", "60").trim();
                String loginTimeout_str = props.getProperty(poolName + ".logintimeout", "30").trim();

                // A value that fails to parse is logged and falls back: minconn, maxconn and
                // faultno to 0, recoverytime to 60, logintimeout to 30 and port to -1.
                int mins = 0;
                try {
                    mins = Integer.valueOf(mins_str);
                } catch (NumberFormatException e) {
                    log(LOG_LEVEL_FATAL, "Invalid minconn value [" + mins_str + "] for " + poolName);
                }

                int maxs = 0;
                try {
                    maxs = Integer.valueOf(maxs_str);
                } catch (NumberFormatException e) {
                    log(LOG_LEVEL_FATAL, "Invalid maxconn value [" + maxs_str + "] for " + poolName);
                }

                int faultNo = 0;
                try {
                    faultNo = Integer.valueOf(faultNo_str);
                } catch (NumberFormatException e) {
                    log(LOG_LEVEL_FATAL, "Invalid waittime value [" + faultNo_str + "] (sec) for " + poolName);
                }
                int recoveryTimeSec;
                try {
                    recoveryTimeSec = Integer.valueOf(recoveryTime_str);
                } catch (NumberFormatException e) {
                    log(LOG_LEVEL_FATAL, "Invalid logintimeout value [" + recoveryTime_str + "] (sec) for " + poolName);
                    recoveryTimeSec = 60;
                }
                // The product is computed in int before widening to long, so recoverytime must
                // stay below 2147484 seconds. The default 60 gives 60000 ms.
                long recoveryTime = recoveryTimeSec * 1000;
                int loginTimeout;
                try {
                    loginTimeout = Integer.valueOf(loginTimeout_str);
                } catch (NumberFormatException e) {
                    log(LOG_LEVEL_FATAL, "Invalid logintimeout value [" + loginTimeout_str + "] (sec) for " + poolName);
                    loginTimeout = 30;
                }

                // maxconn 0 means no limit in getConnection. But minconn 3 with the default
                // maxconn 0 takes this branch and sets the limit to 3, and minconn 5 with maxconn
                // 2 gives 5.
                if (mins > maxs) {
                    log(LOG_LEVEL_FATAL, "maxconn must greater than minconn for " + poolName);
                    maxs = mins;
                }
                int port = -1;
                try {
                    port = Integer.valueOf(port_str);
                } catch (NumberFormatException e) {
                    log(LOG_LEVEL_FATAL, "Invalid port value [" + port_str + "] for " + poolName);
                }

                XdspConnectionPool pool = new XdspConnectionPool(poolName, ip, port, user, password, mins, maxs, faultNo,
                    recoveryTime, loginTimeout);
                pools.put(poolName, pool);
                XdspHealthChecker checker = new XdspHealthChecker(pool);
                // Each checker runs on its own thread from the moment its pool is created, and
                // sleeps one recovery interval before its first probe.
                new Thread(checker).start();
                checkers.put(pool.getName(), checker);

                log(LOG_LEVEL_FATAL, "healthChecker created for pool, " + pool.getName());
                poolCnt++;
            }
        }
        if (poolCnt == 0) {
            log(LOG_LEVEL_FATAL, "there is no pool");
        }
    }

    /**
     * Returns 0 on success. On failure it returns -1, or the value from XdspNative.get_properties
     * if that call ran before the failure. A successful run returns 0 whatever get_properties
     * returned.
     */
    private int init() {

        Properties props = new Properties();
        InputStream is;

        is = getClass().getResourceAsStream("/xdsp_pool.properties");
        int ret = -1;

        try {
            // If the resource is not on the classpath, getResourceAsStream gives null, load
            // throws, and init fails with -1.
            props.load(is);
            is.close();
        } catch (Exception e) {
            System.err.println("[XDSP_CONNECTION_MANAGER] Can't read the properties file. Make sure " +
                "xdsp_pool.properties is in the CLASSPATH");
            return ret;
        }

        logFilePath = props.getProperty("log_file", DEFAULT_LOG_FILE_NAME);

        try {
            // Until this line logLevel holds its default of 0 (fatal). A non-numeric log_level
            // also falls back to 0.
            logLevel = Integer.parseInt(props.getProperty("log_level", String.valueOf(LOG_LEVEL_FATAL)));
        } catch (NumberFormatException e) {
            logLevel = LOG_LEVEL_FATAL;
        }

        // plain Or cipher
        String content_type = props.getProperty("content_type", "plain");
        String confFile = null;
        String xdspDataPath = null;
        String keyFile = null;

        String updateTime = null;
        String encryptSwitch = null;
        String logPath = null;
        String logSwitch = null;

        Properties properties = new Properties();

        // Only the exact value "cipher" uses the native decrypt with key_file. Any other
        // content_type reads conf_file as plain text, and keyFile stays null in the native call.
        if (content_type.equals("cipher") == true) {

            try {
                updateTime = props.getProperty("xdsp_sync_update_time");
                encryptSwitch = props.getProperty("xdsp_encrypt_switch");
                logPath = props.getProperty("xdsp_log_path");
                logSwitch = props.getProperty("xdsp_log_switch");

                confFile = props.getProperty("conf_file");
                xdspDataPath = props.getProperty("xdsp_data_path");
                keyFile = props.getProperty("key_file");

                // Failures in the native calls, in reading the file or in createPools all land in
                // the catch below, which returns ret.
                ret = XdspNative.get_properties(confFile, keyFile, content_type, updateTime, encryptSwitch, logPath,
                    logSwitch, xdspDataPath);

                byte[] xdspCipherConf = XdspNative.decrypt_conf(confFile, keyFile);
                ByteArrayInputStream fis = new ByteArrayInputStream(xdspCipherConf);
                properties.load(fis);
                createPools(properties);

            } catch (Exception ex) {
                log(LOG_LEVEL_FATAL, "Make sure the encrypted configration file and encrypt key path written in" +
                    " xdsp_pool.properties And encrypted configuration content [ERROR REASON: " + ex.toString() + "]");
                return ret;
            }
        } else {
            try {
                updateTime = props.getProperty("xdsp_sync_update_time");
                encryptSwitch = props.getProperty("xdsp_encrypt_switch");
                logPath = props.getProperty("xdsp_log_path");
                logSwitch = props.getProperty("xdsp_log_switch");

                confFile = props.getProperty("conf_file");
                xdspDataPath = props.getProperty("xdsp_data_path");

                ret = XdspNative.get_properties(confFile, keyFile, content_type, updateTime, encryptSwitch, logPath,
                    logSwitch, xdspDataPath);

                byte[] plainConf = XdspUtil.readFile(confFile);
                ByteArrayInputStream fis = new ByteArrayInputStream(plainConf);
                properties.load(fis);
                createPools(properties);

            } catch (Exception ex) {
                log(LOG_LEVEL_FATAL, ex, "Make sure the plain configration file written in " +
                    "xdsp_pool.properties And plain configuration content [ERROR REASON: " + ex.toString() + "]");
                return ret;
            }
        }

        String src_rev = XdspNative.get_source_revision();

        // These summary lines use level 0, so they are written at any log_level of 0 or more.
        log(LOG_LEVEL_FATAL, src_rev);
        log(LOG_LEVEL_FATAL, "content_type is " + content_type);
        log(LOG_LEVEL_FATAL, "log_file is " + logFilePath);
        log(LOG_LEVEL_FATAL, "log_level is " + logLevel);

        log(LOG_LEVEL_FATAL, "conf_file is " + confFile);
        log(LOG_LEVEL_FATAL, "key_file is " + keyFile);

        log(LOG_LEVEL_FATAL, "updateTime is " + updateTime);
        log(LOG_LEVEL_FATAL, "encrypt_switch is " + encryptSwitch);
        log(LOG_LEVEL_FATAL, "log_path " + logPath);
        log(LOG_LEVEL_FATAL, "log_switch " + logSwitch);

        return 0;
    }

    /**
     * Opens the log file in append mode for every message and closes it afterwards, so each write
     * is persisted at once. If the file cannot be opened, the message goes to standard error
     * instead.
     */
    private void log(int level, String msg) {
        PrintWriter out = null;
        String homepath = null;
        boolean toFile = false;

        if (level <= logLevel) {

            if (logFilePath != null) {
                String fileName = "";
                homepath = logFilePath;
                try {
                    // A path ending in ".log" is used as is. Otherwise a daily file is derived:
                    // "logs/xdsp" becomes "logs/xdsp_<yyyyMMdd>.log", so a new file starts each
                    // day.
                    if (!homepath.endsWith(".log")) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                        String date = format.format(new Date());
                        fileName = homepath + "_" + date + ".log";
                    } else {
                        fileName = homepath;
                    }
                    out = new PrintWriter(new FileWriter(fileName, true), true);
                    toFile = true;
                } catch (IOException e) {
                    System.err.println("Can't open the log file, " + fileName + " [ERROR REASON: " +
                        e.toString() + "]");
                    out = new PrintWriter(System.err);
                }
            } else {
                System.err.println("log file is null");
                out = new PrintWriter(System.err);
            }

            out.println(new Date() + " [" + level + "]: " + msg);

            // Only a log file is closed. A writer on System.err is flushed and left open, so
            // later error output of the process is not lost.
            if (toFile) {
                out.close();
            } else {
                out.flush();
            }
        }
    }

    /**
     * Same output rules as the two-argument log. The stack trace of t is added only when logLevel
     * is 4 (debug) or higher.
     */
    private void log(int level, Throwable t, String msg) {
        PrintWriter out = null;
        String homepath = null;
        boolean toFile = false;
        if (level <= logLevel) {
            if (logFilePath != null) {
                String fileName = "";
                homepath = logFilePath;
                try {
                    if (!homepath.endsWith(".log")) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                        String date = format.format(new Date());
                        fileName = homepath + "_" + date + ".log";
                    } else {
                        fileName = homepath;
                    }

                    out = new PrintWriter(new FileWriter(fileName, true), true);
                    toFile = true;
                } catch (IOException e) {
                    System.err.println("Can't open the log file, " + fileName + " [ERROR REASON: " +
                        e.toString() + "]");
                    out = new PrintWriter(System.err);
                }
            } else {
                System.err.println("log file is null");
                out = new PrintWriter(System.err);
            }

            out.println(new Date() + " [" + level + "]: " + msg);

            if (logLevel >= LOG_LEVEL_DEBUG) {
                t.printStackTrace(out);
            }

            // Only a log file is closed. A writer on System.err is flushed and left open, so
            // later error output of the process is not lost.
            if (toFile) {
                out.close();
            } else {
                out.flush();
            }
        }
    }

    /**
     * Holds idle connections for one server and counts those handed out. It also tracks whether
     * the server is reachable: getConnection sets available to false after repeated failures, and
     * the health checker sets it back.
     */
    class XdspConnectionPool {
        private int checkedOut;

        private Vector freeConnections = new Vector();

        private int minConn;

        private int maxConn;

        private int faultNo;

        private long recoveryTime;

        private String name;

        private String ip;

        private int port;

        private String user;

        private String password;

        private int loginTimeout;

        /**
         * Read and written through the synchronized accessors. The health checker thread sets it
         * from outside.
         */
        boolean available;

        /**
         * Time in ms of the last failure. 0 means no failure since the last successful checkout.
         */
        private long errorTime;

        /**
         * True when more than recoveryTime ms have passed since errorTime, and then resets
         * errorTime to now. Example: with recoveryTime 60000 and errorTime 0, the first call
         * returns true.
         */
        public synchronized boolean isRecoveryTime() {
            long current = new Date().getTime();
            if (current - errorTime > recoveryTime) {
                errorTime = current;
                return true;
            } else {
                return false;
            }
        }

        public synchronized boolean isAvailable() {
            return this.available;
        }

        public synchronized void setAvailable(boolean available) {
            this.available = available;
        }

        public String getName() {
            return this.name;
        }

        public long getRecoveryTime() {
            return this.recoveryTime;
        }

        public XdspConnectionPool(String name, String ip, int port, String user, String password, int minConn,
            int maxConn, int faultNo, long recoveryTime, int loginTimeout) {
            this.name = name;
            this.ip = ip;
            this.port = port;
            this.user = user;
            this.password = password;
            this.minConn = minConn;
            this.maxConn = maxConn;
            this.faultNo = faultNo;
            this.recoveryTime = recoveryTime; // in msec
            this.loginTimeout = loginTimeout; // in secs

            this.available = true;
            this.errorTime = 0;

            log(LOG_LEVEL_FATAL, "Construct a Pool [POOL_NAME: " + name + "] " + "[IP: " + ip + "] " + "[PORT: " +
                port + "] " + "[USER: " + user + "] " + "[MIN: " + minConn + "] " + "[MAX: " + maxConn + "] " +
                "[FAULT_NO: " + faultNo + "] " + "[RECOVERY_TIME: " + recoveryTime + "(msec)] " + "[LOGINTIMEOUT: " +
                loginTimeout + "(sec)]");
        }

        /**
         * Appends the connection to the end of the idle list, which getConnection reads from the
         * front. Nothing checks for duplicates: freeing the same connection twice adds it twice
         * and lowers checkedOut twice.
         */
        public synchronized void freeConnection(XdspConnection conn) {
            log(LOG_LEVEL_DEBUG, "Free Connection from " + name + " [CHECKED_OUT: " + this.checkedOut + " -> " +
                (this.checkedOut - 1) + "]");

            freeConnections.addElement(conn);
            checkedOut--;
            notifyAll();
        }

        /**
         * Holds the pool lock for the whole call, including the network connects and retries, so
         * freeConnection and other callers wait until it returns.
         */
        public synchronized XdspConnection getConnection() throws XdspConnectionFaultException {

            int faultCount = 0;
            XdspConnection con = null;

            while (true) {

                // Idle connections found closed, or whose isClosed throws, are dropped without
                // counting as a fault, and the loop looks at the next one.
                if (freeConnections.size() > 0) {
                    // Pick the first Connection in the Vector
                    // to get round-robin usage
                    con = (XdspConnection) freeConnections.firstElement();
                    freeConnections.removeElementAt(0);
                    try {
                        if (con.isClosed()) {
                            log(LOG_LEVEL_INFO, "Removed bad connection from " + name + " [CHECKED_OUT: " +
                                checkedOut + "]");
                            con = null;
                            continue;
                        }
                    } catch (XdspException e) {
                        log(LOG_LEVEL_INFO, "Removed bad connection from " + name + " [CHECKED_OUT: " + checkedOut +
                            "]");
                        con = null;
                        continue;
                    }
                } else if ((maxConn == 0) || (checkedOut < maxConn)) {
                    // A new connection is opened only while below maxConn, or always when maxConn
                    // is 0. newConnection returns null on failure.
                    log(LOG_LEVEL_INFO, "Get new Connection from " + name + " [CHECKED_OUT: " + checkedOut);
                    con = newConnection();
                }

                // With other connections still checked out, a null result is returned at once
                // instead of retrying. Retries happen only when checkedOut is 0, meaning the
                // server itself seems unreachable.
                if (con != null || checkedOut > 0) {
                    break;
                }

                // Connects are tried faultNo + 1 times in all. With faultNo 2, attempts at
                // faultCount 0, 1 and 2 fail, then the pool is marked unavailable and the
                // exception is thrown.
                if (faultCount >= this.faultNo) {
                    setAvailable(false);
                    errorTime = new Date().getTime();
                    throw new XdspConnectionFaultException("Fail to connect the server");
                }
                faultCount++;
                con = null;
            }

            if (con != null) {
                // available client connection
                log(LOG_LEVEL_DEBUG, "Get Connection from " + name + " [CHECKED_OUT: " + this.checkedOut + " -> " +
                    (this.checkedOut + 1) + "]");

                // A successful checkout clears any earlier failure state, even if the health
                // checker has not probed yet.
                setAvailable(true);
                errorTime = 0;
                ++checkedOut;
            } else {
                log(LOG_LEVEL_INFO, "fail to get connection from " + name + " [CHECKED_OUT: " + this.checkedOut + "]");
            }
            return con;

        }

        /**
         * Closes only idle connections. Connections still checked out are not touched, and
         * checkedOut is left unchanged. A close failure is logged, and the loop moves on to the
         * next connection.
         */
        public synchronized void release() {
            Enumeration allConnections = freeConnections.elements();

            while (allConnections.hasMoreElements()) {
                XdspConnection con = (XdspConnection) allConnections.nextElement();

                try {
                    log(LOG_LEVEL_FATAL, "Closed connection for pool " + name + " [CHECKED_OUT: " + checkedOut + "]");
                    con.close();
                } catch (XdspException e) {
                    log(LOG_LEVEL_FATAL, "Can't close connection for pool " + name + " [CHECKED_OUT: " + checkedOut +
                        "] " + "[ERROR REASON: " + e.toString() + "]");
                }
            }

            log(LOG_LEVEL_FATAL, "Released a pool " + name);
            freeConnections.removeAllElements();
        }

        /**
         * Opens a native batch session with this pool's settings and wraps the returned handle
         * with the pool name. It takes no pool lock, and the session is not counted in checkedOut.
         */
        public XdspBatchContext createBatchContext(String env, String xdmid, String dbmid, String dbms)
            throws XdspIOException, XdspServerNotAvailableException, XdspException {
            int handle = XdspNative.batch_connect(ip, port, loginTimeout, user, password, env, xdmid,
                dbmid, dbms);
            return new XdspBatchContext(name, handle);
        }

        public void finalBatchContext(XdspBatchContext context) throws XdspException {
            XdspNative.batch_close(context.getHandle());
        }

        public XdspSyncContext createSyncContext(String env, String xdmid, String dbmid, String dbms)
            throws XdspIOException, XdspServerNotAvailableException, XdspException {
            int handle = XdspNative.sync_connect(ip, port, loginTimeout, user, password, env, xdmid,
                dbmid, dbms);
            return new XdspSyncContext(name, handle);
        }

        public void finalSyncContext(XdspSyncContext context) throws XdspException {
            XdspNative.sync_close(context.getHandle());
        }

        /**
         * Returns null instead of throwing on any failure, which getConnection counts as a fault
         * when nothing is checked out.
         */
        private XdspConnection newConnection() {
            XdspConnection con = null;
            try {
                con = XdspManager.getConnection(ip, port, user, password, loginTimeout);
            } catch (Exception e) {
                log(LOG_LEVEL_WARNING, "Can't create a new connection for " + name + " [CHECKED_OUT: " + checkedOut +
                    "] " + "[ERROR REASON: " + e.toString() + "]");
                return null;
            }

            return con;
        }

        /**
         * Same connect as newConnection, but failures are logged at trace level, because the
         * health checker calls it repeatedly while the server is down.
         */
        private XdspConnection checkConnection() {
            XdspConnection conn;

            try {
                conn = XdspManager.getConnection(ip, port, user, password, loginTimeout);
            } catch (Exception e) {
                log(LOG_LEVEL_TRACE, "Can't create a check connection for " + name + " [ERROR REASON: " +
                    e.toString() + "]");
                return null;
            }
            return conn;
        }
    }

    /**
     * Probes a pool marked unavailable once every recovery interval and marks it available when a
     * probe connection succeeds.
     */
    class XdspHealthChecker implements Runnable {

        private XdspConnectionPool pool;

        private volatile boolean runnable = true;

        public XdspHealthChecker(XdspConnectionPool pool) {
            this.pool = pool;
        }

        /**
         * Setting false stops the loop only after the current sleep ends. runnable is volatile, so
         * the running thread sees the change.
         */
        public synchronized void setRunnable(boolean run) {
            runnable = run;
        }

        public void run() {
            XdspConnection conn;
            if (pool == null) {
                log(LOG_LEVEL_WARNING, "Health Checker can not start because pool is null");
                return;
            }

            while (runnable) {
                log(LOG_LEVEL_DEBUG, "Health Checking ... for " + pool.getName());
                try {
                    // The interval is the pool's recoveryTime in ms. A recoverytime of 0 makes the
                    // loop run without pausing.
                    Thread.sleep(pool.getRecoveryTime());
                    if (pool.isAvailable() == false) {
                        try {
                            conn = pool.checkConnection();
                            if (conn != null) {
                                // The pool is marked available before the probe connection is
                                // closed. If close throws, the pool still stays available.
                                pool.setAvailable(true);
                                conn.close();
                                conn = null;
                                log(LOG_LEVEL_WARNING, "Health Checker connection success, " + pool.getName());
                            } else {
                                log(LOG_LEVEL_TRACE, "Health Checker connection fail, " + pool.getName());
                            }
                        } catch (XdspException e) {
                            log(LOG_LEVEL_WARNING, "Health Checker connection fault occured, " + pool.getName());
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged. The loop carries on while runnable is true, so
                    // setRunnable(false) is the way to stop it.
                    log(LOG_LEVEL_WARNING, "Health Checker sleep fail, " + pool.getName());
                }
            }
        }
    }

}

/*
 * Loads an ini-style configuration file into one process-wide Profile: device kind, card type,
 * library paths, up to MAX_HSM_COUNT host entries, timeouts and pool size. loadConfig first
 * rebuilds the handlers of the shared GlobalData logger, then reads each key through getValue,
 * which rescans the file from the top on every call, and finally starts a daemon watcher thread.
 * The watcher polls the file's modification time and, when it grows, rereads only the ErrorLog
 * level and applies it to the logger's handlers. Getters return zeros or nulls until loadConfig
 * has run, and each further call appends more hosts to the same list and starts another watcher.
 */
package com.quatetix.device.bean.config;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.socket.bean.HSMInfo;
import com.quatetix.device.util.StringEx;
import com.quatetix.util.JarUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @ClassName: Profile
 * @Description: 基本配置解析
 */
public class Profile {

    /**
     * Passed to FileHandler as the byte limit per log file and the number of rotated files, so the
     * log takes at most about ten files of this size.
     */
    public static final int LOGSIZE = 100000000;
    public static final int LOGCOUNT = 10;

    // Profile文件内容默认值
    public static int MAX_HSM_COUNT = 10; // HSM的最大数量
    public static int DEFAULT_CONN_PORT = 8008; // HSM:默认端口
    public static String DEFAULT_CONN_PASSWORD = "11111111"; // HSM:默认连接密码

    static final String DEFAULT_INI_FILE = "swsds.ini"; // 默认读取的 swsds.ini 名称
    static final String DEFAULT_LOG_DIR = "/SwxaLog/"; // 错误日志目录
    static final String DEFAULT_LOG_FILE = "swsds.log"; // 默认错误日志名称
    static final String DEFAULT_LOG_LEVEL = "1"; // 默认错误日志级别

    static final int DEFAULT_CONNECT_TIMEOUT = 30; // 建立TCP连接超时时间
    static final int DEFAULT_SERVICE_TIMEOUT = 30; // 执行SDK方法超时时间
    static final int DEFAULT_CONNECT_POOLSIZE = 10; // TCP连接池大小

    static final String HSMM = "HSMM";
    static final String CARD = "CARD";
    static final String SOFT = "SOFT";
    /**
     * loadConfig compares the Device value with its own literals, ignoring case, so this default
     * selects deviceType 1.
     */
    static final String DEFAULT_DEV_NAME = CARD; // [Device] 配置默认值

    // 属性
    private String configPath = null;
    /**
     * Last numeric level applied; doOnChanges compares a reread level with it and returns early
     * when they match.
     */
    private int iLogLevel = 1;

    // 密码卡默认类型
    private int cardType = 1;

    private String swLibFile = null; // 基础类库位置
    private String jniLibFile = null; // 加密机jni库位置

    /**
     * Stays null until loadConfig copies GlobalData.logger, so initLogger and the watcher may only
     * run after that assignment.
     */
    private Logger logger = null;

    private int connect = 0;
    private int service = 0;
    private int poolsize = 0;
    private int deviceType = 0; // 0：软算法加密机 1：密码卡 ；2：网络加密机

    /**
     * One HSMInfo is added per HSMi section that has an ip, in index order; nothing here clears
     * the list.
     */
    private List<HSMInfo> server = new ArrayList<HSMInfo>(); // 加密机组

    public int getConnectTimeout() {
        return connect;
    }

    public int getServiceTimeout() {
        return service;
    }

    public int getConnectPoolSize() {
        return poolsize;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Returns the list object the loader fills, not a copy.
     */
    public List<HSMInfo> getServer() {
        return server;
    }

    public int getCardType() {
        return cardType;
    }

    public String getSwLibFile() {
        return swLibFile;
    }

    public String getJniLibFile() {
        return jniLibFile;
    }

    /**
     * Tries, in order, user.home/etc, the working directory and the folder JarUtil reports for its
     * own class, and returns the first path whose file exists, or null if none does.
     */
    public static String findCoinfigFilePath() {
        String path = System.getProperty("user.home") + "/etc/" + DEFAULT_INI_FILE;

        if (new File(path).exists()) {
            return path;
        }

        path = "./" + DEFAULT_INI_FILE;

        if (new File(path).exists()) {
            return path;
        }

        JarUtil util = new JarUtil(JarUtil.class);
        path = util.getJarPath() + "/" + DEFAULT_INI_FILE;
        if (new File(path).exists()) {
            return path;
        }

        return null;
    }

    // END 属性

    // 构造函数

    private static Profile profile = null;

    /**
     * Synchronized so that concurrent first callers share one instance; its fields stay at their
     * defaults until loadConfig is called on it.
     */
    public static synchronized Profile getInstance() {
        if (profile == null) {
            profile = new Profile();
        }
        return profile;
    }

    private Profile() {
    }

    /**
     * An inner class so it can reach the enclosing Profile's logger and doOnChanges.
     */
    private class MyFileWatchDog extends Thread {
        /**
         * Poll interval in milliseconds, one minute.
         */
        public static final long DEFAULT_DELAY = 60000; // 定时查看时间

        protected String filename;
        protected long delay = DEFAULT_DELAY;
        File file;
        /**
         * Only a strictly larger timestamp fires the callback, so a file replaced by one with an
         * older or equal time is not reloaded.
         */
        long lastModif = 0;
        /**
         * Makes a missing file log once, not on every poll; it is cleared only after a change has
         * been handled.
         */
        boolean warnedAlready = false;
        /**
         * Set only when a SecurityException blocks the existence check; otherwise the loop runs
         * until the JVM exits.
         */
        boolean interrupted = false;

        protected MyFileWatchDog(String filename) {
            this.filename = filename;
            file = new File(filename);
            lastModif = file.lastModified();
            // A daemon thread does not keep the JVM alive, and Thread requires setDaemon to be
            // called before start.
            setDaemon(true);
            // lastModif was just taken from the same file, so this first check fires no callback
            // unless the file changed in between; a missing file only gets its one INFO message.
            checkAndConfigure(); // 先默认调用一次
        }

        protected void doOnChange() {
            doOnChanges(); // 自定义的方法
        }

        /**
         * Read before each sleep, so a new delay applies from the next poll.
         */
        public void setDelay(long delay) {
            this.delay = delay;
        }

        protected void checkAndConfigure() {
            boolean fileExists;
            try {
                fileExists = file.exists();
            } catch (SecurityException e) { // 某些沙箱环境 File.exists() 不能使用
                logger.log(Level.WARNING, "Was not allowed to read check file existance, file:[" + filename
                        + "].");
                interrupted = true;
                return;
            }
            if (fileExists) { // exists
                long modified = file.lastModified();
                // With lastModif 1000 and a save stamping 2000, the callback runs once; the next
                // poll sees 2000, which is not greater than 2000, and does nothing.
                if (modified > lastModif) {
                    lastModif = modified;
                    doOnChange(); // 有改变了 就进行回调
                    warnedAlready = false;
                }
            } else {
                if (!warnedAlready) {
                    logger.log(Level.INFO, "[" + filename + "] does not exist.");
                    warnedAlready = true;
                }
            }
        }

        public void run() {
            while (!interrupted) {
                try {
                    // An interrupt only cuts the sleep short: the exception is swallowed, the file
                    // is checked at once and polling goes on.
                    Thread.sleep(delay);
                } catch (InterruptedException e) { // 休眠时被打断
                }
                checkAndConfigure();
            }
        }
    } // class

    /**
     * Every key is read by reopening the file. An unsupported device or a non-numeric port,
     * timeout or pool size throws ParseConfigException; fields set before that point keep their
     * values and no watcher is started.
     */
    public void loadConfig(String filePath) throws ParseConfigException {
        configPath = filePath;
        // Must come before initLogger, which reads and changes this logger.
        logger = GlobalData.logger;

        initLogger(filePath);

        String value = getValue(filePath, "Device", "device");
        // A missing or blank device falls back to CARD.
        if (value == null || value.trim().length() == 0) {
            value = DEFAULT_DEV_NAME;
        }

        if ("card".equalsIgnoreCase(value)) {
            deviceType = 1;
        } else if ("hsm".equalsIgnoreCase(value)) {
            deviceType = 2;
        } else if ("soft".equalsIgnoreCase(value)) {
            deviceType = 0;
        } else {
            logger.log(Level.SEVERE, "[Device] : device = " + value + " not support");
            throw new ParseConfigException("[Device] : device = " + value
                    + " not support");
        }
        logger.log(Level.INFO, "[Device] : device = " + value);

        // A missing cardType becomes 1. Other numbers are kept even outside 1..30, with only a
        // warning, so "45" gives 45; text such as "abc" gives 1, while the log line below still
        // prints "abc".
        value = getValue(filePath, "Device", "cardType");
        if (value == null) {
            value = "1";
            logger.log(Level.INFO, "[Device] : cardType = 1[default]");
        }
        if ("20".equalsIgnoreCase(value)) {
            cardType = 20;
        } else if ("22".equalsIgnoreCase(value)) {
            cardType = 22;
        } else if ("30".equalsIgnoreCase(value)) {
            cardType = 30;
        } else {

            try {
                int tmpType = Integer.parseInt(value);
                if (tmpType < 1 || tmpType > 30) {
                    logger.log(Level.WARNING,
                            "cardType > 30，超出当前支持密码卡类型，请设置swLibFile，否则加载默认通用类型密码卡库");
                }
                cardType = tmpType;
            } catch (Exception e) {
                logger.log(Level.WARNING, "cardType 不是数字，默认使用通用类型密码卡");
                cardType = 1;
                logger.log(Level.INFO, "[Device] : cardType = 1（1-19,21,23-28为通用类型1）");
            }
        }
        logger.log(Level.INFO, "[Device] : cardType = " + value);

        value = getValue(filePath, "Device", "swLibFile");
        // A blank value is stored as null, so the getter reports the key as unset.
        if (value != null && value.trim().length() == 0) {
            value = null;
        }
        swLibFile = value;
        logger.log(Level.INFO, "[Device] : swLibFile = " + value);

        value = getValue(filePath, "Device", "jniLibFile");
        if (value != null && value.trim().length() == 0) {
            value = null;
        }
        jniLibFile = value;
        logger.log(Level.INFO, "[Device] : jniLibFile = " + value);

        // HSMi 这一段
        for (int i = 1; i <= MAX_HSM_COUNT; i++) {
            String item = "HSM" + i;
            String ip, passwd;
            int port;
            ip = getValue(filePath, item, "ip");
            if (ip == null) {
                logger.log(Level.CONFIG, "[" + item + "] : ip not found");
                continue;
            }
            logger.info("[" + item + "] : ip = " + ip);

            passwd = getValue(filePath, item, "passwd");
            if (passwd == null) {
                passwd = DEFAULT_CONN_PASSWORD;
                logger.info("[" + item + "] : passwd = ******[default]");
            } else {
                logger.info("[" + item + "] : passwd = ******");
            }

            value = getValue(filePath, item, "port");
            if (value == null) {
                port = DEFAULT_CONN_PORT;
                logger.info("[" + item + "] : port = " + port + "[default]");
            } else {
                // Gives port a value the compiler accepts as assigned; a parse failure throws
                // before it could be used.
                port = -1;
                try {
                    port = Integer.parseInt(value);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "[" + item + "] : port isn't number");
                    throw new ParseConfigException("[" + item + "] : port isn't number");
                }
                logger.info("[" + item + "] : port = " + port);
            }

            // 实例话 HSMInfo判断实例 返回一个HSMInfo 对象
            HSMInfo info = new HSMInfo(ip, port, passwd);
            server.add(info);
        }

        // 连接超时时间
        value = getValue(filePath, "Timeout", "connect");
        // Each numeric key follows the same rule: missing takes the default, non-numeric throws.
        if (value == null) {
            connect = DEFAULT_CONNECT_TIMEOUT; // 30秒
            logger.info("[Timeout] : connect = " + connect + "[default]");
        } else {
            try {
                connect = Integer.parseInt(value);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "[Timeout] : connect isn't number");
                throw new ParseConfigException("[Timeout] : connect isn't number");
            }
            logger.info("[Timeout] : connect = " + connect);
        }

        value = getValue(filePath, "Timeout", "service");
        if (value == null) {
            service = DEFAULT_SERVICE_TIMEOUT; // 30秒
            logger.info("[Timeout] : service = " + service + "[default]");
        } else {
            try {
                service = Integer.parseInt(value);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "[Timeout] : service isn't number");
                throw new ParseConfigException("[Timeout] : service isn't number");
            }
            logger.info("[Timeout] : service = " + service);
        }

        value = getValue(filePath, "ConnectionPool", "poolsize");
        if (value == null) {
            poolsize = DEFAULT_CONNECT_POOLSIZE; // 10个
            logger.info("[ConnectionPool] : poolsize = " + poolsize + "[default]");
        } else {
            try {
                poolsize = Integer.parseInt(value);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "[ConnectionPool] : poolsize isn't number");
                throw new ParseConfigException("[ConnectionPool] : poolsize isn't number");
            }
            logger.info("[ConnectionPool] : poolsize = " + poolsize);
        }

        // Reached only after every key parsed; the watcher rereads configPath, which was stored at
        // the start of this call.
        new MyFileWatchDog(filePath).start();
    }

    /**
     * Old handlers are removed first so that calling this again does not print each message twice.
     */
    private void initLogger(String filePath) {
        // 把之前的Handler都去除掉
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            logger.removeHandler(handler);
        }

        // 不要使用父logger的handler 所以更上一级的handler都不会起作用。
        logger.setUseParentHandlers(false);

        // 控制台日志
        ConsoleHandler consoleHandler = new ConsoleHandler();
        // Level.ALL is temporary; the configured level replaces it once it has been parsed.
        consoleHandler.setLevel(Level.ALL);
        consoleHandler.setFormatter(new LogFormatter());
        logger.addHandler(consoleHandler);

        // file 输出
        String logLevel;
        logLevel = getValue(filePath, "ErrorLog", "level");
        if (logLevel == null) {
            logLevel = DEFAULT_LOG_LEVEL;
        }
        int iLogLevel = 0;
        try {
            iLogLevel = Integer.parseInt(logLevel);
        } catch (Exception e) {
            e.printStackTrace();
            // A non-numeric level falls back to 1, SEVERE; toLevel maps a number outside 0..8 to
            // SEVERE too.
            iLogLevel = 1;
        }
        // Stored so the watcher can tell whether the level in the file changed.
        this.iLogLevel = iLogLevel;
        consoleHandler.setLevel(toLevel(iLogLevel));
        // 结束 日志级别的 判断

        // 修改为文件handler
        String logPath = getValue(filePath, "ErrorLog", "logfile");
        if (logPath == null) {
            logPath = DEFAULT_LOG_FILE; // 默认日志保存的地址 xx.log
        }
        // Relative names go under a SwxaLog folder beside the config file: config
        // /opt/app/swsds.ini with no logfile gives /opt/app/SwxaLog/swsds.log.
        if (!isFullPath(logPath)) { // "/SwxaLog/"
            logPath = getParentPath(filePath) + DEFAULT_LOG_DIR + logPath;
        }
        File logFile = new File(logPath);
        File logParentFile = logFile.getParentFile();
        // FileHandler does not create missing folders, so the log folder is created here first.
        if (logParentFile.isFile() || !logParentFile.exists()) {
            // 文件不存在
            logParentFile.mkdirs(); // 新建一个目录
        }

        // Append mode keeps earlier logs across restarts. On failure the early return also skips
        // the logger level and the startup messages below, leaving only console output.
        FileHandler fileHandler = null;
        try {
            // 文件日志 不中断执行
            fileHandler = new FileHandler(logPath, LOGSIZE, LOGCOUNT, true);
        } catch (Exception e) {
            // 如果文件handler 初始化异常，那么久直接返回，用控制台日志代替文件日志
            e.printStackTrace();
            System.out.println("swsds.ini path is " + filePath);
            return;
        }

        fileHandler.setLevel(toLevel(iLogLevel));
        fileHandler.setFormatter(new LogFormatter());
        logger.addHandler(fileHandler);

        // 上面类似于配置。 而设置真正的日志级别这一步非常关键。不设置相当于啥都不会输出，因为
        // 全局级别默认为 INFO。 而下面 ALL 设置之后，那么handler的级别的override掉之前的。
        logger.setLevel(Level.ALL);

        // These INFO lines pass the handlers only at level 3 or above; at the default level 1 they
        // are filtered out.
        logger.log(Level.INFO, "Profile path = " + filePath);

        logger.log(Level.INFO, "[ErrorLog] : log = " + logPath);
        logger.log(Level.INFO, "[ErrorLog] : level = " + toLevel(iLogLevel));
    }

    // 逐行读取 ini 文件，查找 [item] 段下 key 对应的值
    private String getValue(String filePath, String item, String key) {
        // A missing file, a read error, a missing section or a missing key all give null, which
        // callers treat as "use the default".
        String result = null;
        item = "[" + item + "]";
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    filePath)));

            StringEx strex = null;
            // Turns true at the section header; from then on the first line containing the key
            // supplies the value.
            boolean findItem = false;
            String line;
            while ((line = br.readLine()) != null) {
                // Whitespace-only lines are skipped here, which also keeps charAt(0) below from
                // failing on an empty line.
                if (line.trim().equals("")) {
                    continue;
                }
                strex = new StringEx(line);
                // Only a '#' in the first column marks a comment; an indented '#' line is still
                // matched.
                if (line.charAt(0) == '#') { // 注释
                    continue;
                }
                line = line.toLowerCase(); // 用小写

                if (strex.contains(item.toLowerCase())) {
                    findItem = true;
                    continue;
                }
                // Checked before the '[' test, so a line that holds both the key and '[' is still
                // taken as the value.
                if (findItem && strex.contains(key.toLowerCase())) {
                    // the value as written: passwords and paths keep their case
                    result = strex.substring(line.indexOf("=") + 1).toString();
                    result = result.trim();
                    break;
                }
                // A later header ends the section, so a key is never read from the next section.
                if (findItem && strex.contains("[")) {
                    break;
                }
            }

            br.close();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }

        return result;
    }

    private String getParentPath(String filePath) {
        File f = new File(filePath);
        return f.getAbsoluteFile().getParent(); // a bare file name has its folder too
    }

    /**
     * A leading '/' counts as full; otherwise ':\' must directly follow the first character, as in
     * C:\logs\a.log.
     */
    private boolean isFullPath(String filePath) {
        StringEx path = new StringEx(filePath);
        if (path.startsWith("/")) {
            return true;
        }
        if (path.contains(":\\") && path.substring(1).startsWith(":\\")) {
            return true;
        }
        return false;
    }

    /**
     * 0 is off and 8 is all, with each step more verbose. Any other number gives SEVERE, as the
     * default level 1 does.
     */
    private Level toLevel(int n) {
        Level level = null;
        switch (n) {
        case 0:
            level = Level.OFF;
            break;
        case 1:
            level = Level.SEVERE;
            break;
        case 2:
            level = Level.WARNING;
            break;
        case 3:
            level = Level.INFO;
            break;
        case 4:
            level = Level.CONFIG;
            break;
        case 5:
            level = Level.FINE;
            break;
        case 6:
            level = Level.FINER;
            break;
        case 7:
            level = Level.FINEST;
            break;
        case 8:
            level = Level.ALL;
            break;
        default:
            level = Level.SEVERE;
            break;
        }
        return level;
    }

    /**
     * Runs on the watcher thread and rereads only the log level; other keys keep their startup
     * values. A non-numeric level becomes 1, as at startup.
     */
    private void doOnChanges() {
        String logLevel;
        logLevel = getValue(configPath, "ErrorLog", "level");
        if (logLevel == null) {
            logLevel = DEFAULT_LOG_LEVEL;
        }
        int iLogLevel = 0;
        try {
            iLogLevel = Integer.parseInt(logLevel);
        } catch (Exception e) {
            e.printStackTrace();
            iLogLevel = 1;
        }

        if (this.iLogLevel == iLogLevel) { // 没有变
            return;
        }

        this.iLogLevel = iLogLevel;
        // Changes every handler now on the logger; since the logger itself stays at ALL, these
        // levels alone decide output. Going from 1 to 5 sets them all to FINE.
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            // 给各个Handler都重新设置日志级别
            handler.setLevel(toLevel(this.iLogLevel));
        }

    }
}

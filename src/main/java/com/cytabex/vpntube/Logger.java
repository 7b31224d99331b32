package com.cytabex.vpntube;

import android.content.Context;
import android.util.Log;

import com.cytabex.vpntube.api.ApiFactory;
import com.cytabex.vpntube.api.model.LogItem;
import com.cytabex.vpntube.util.CommonUtils;
import com.cytabex.vpntube.util.InstallationId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Static logging facade. Logcat output happens only in debug builds, while selected entries are
 * posted to the server on a background thread and cached as files in the cache dir when sending
 * fails.
 */
public class Logger {

    private final static String TAG = CommonUtils.getLogTag(Logger.class, "Logger");
    /**
     * The English locale keeps the date digits and format the same whatever the device locale is.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private static File logDir;
    /**
     * Only affects server sending in non-debug builds. Debug builds never send unless the call is
     * forced, as alert() does.
     */
    private static boolean enabled = true;

    /**
     * Sends DEBUG log message.
     *
     * @param tag message identifier
     * @param msg log message
     * @return How many bytes were written. Zero if not written.
     */
    public static int debug(String tag, String msg) {
        // Returns 0 in non-debug builds, because nothing reaches logcat there.
        return !App.isDebugEnabled() ? 0 : Log.d(tag, msg);
    }

    /**
     * Overloaded method, which send log message {@link String} to server.
     *
     * @param tag message identifier
     * @param msg error message for log server
     * @param tr  throwable object to log
     * @return the number of bytes written
     */
    public static int logThrowable(String tag, String msg, Throwable tr) {
        // The server report is queued whether or not logcat output happens, since writeLog applies
        // its own debug/enabled check.
        writeLog(tag, msg, tr, "ERROR");
        return App.isDebugEnabled() ? Log.e(tag, msg, tr) : 0;
    }

    /**
     * Sends INFO log message.
     *
     * @param tag    message identifier
     * @param msg    log message
     * @param params sending message to server (params[0]). Optional parameter
     * @return How many bytes were written. Zero if not written.
     */
    public static int info(String tag, String msg, Boolean... params) {
        // Only a true first flag sends the message to the server. A missing flag, false or a null
        // array means logcat only. The report carries this class's TAG, not the caller's tag.
        if (params != null && params.length > 0 && params[0]) {
            writeLog(TAG, msg, null, "INFO");
        }
        return App.isDebugEnabled() ? Log.i(tag, msg) : 0;
    }

    /**
     * Reads file content. Invoked on opened file for cases, when log send failed.
     *
     * @param file {@link File} object to read from
     * @return file content string value
     * @throws IOException reading data from file exception
     */
    private static String readFile(File file) throws IOException {
        StringBuilder contents = new StringBuilder();
        BufferedReader input = new BufferedReader(new FileReader(file));
        // Reads in 1024-character chunks until EOF, so a file of any length is read in full.
        char[] b = new char[1024];
        int count;
        while ((count = input.read(b)) != -1) {
            contents.append(String.valueOf(b, 0, count));
        }
        input.close();
        return contents.toString();
    }

    /**
     * Must run before any report thread starts, because pollLogFile and saveToFile both use
     * logDir.
     */
    public static void init(Context context) {
        logDir = new File(context.getCacheDir().getAbsolutePath() + "/logs");
        if (!logDir.exists()) {
            // A failure here is only logged, and init goes on without the directory.
            if (!logDir.mkdir()) {
                Log.e(TAG, "Unable to create dir for cached logs");
            }
        }
    }

    public static void setEnabled(Boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * Proceeds when either (non-debug build and enabled) or params[0] is true. So a forced call
     * bypasses both the build type and the enabled flag.
     */
    private static void writeLog(final String tag, final String msg, Throwable tr, final String status, boolean... params) {
        //check whether we allowed sending logs to server
        if (!(!App.isDebugEnabled() && enabled || params.length != 0 && params[0])) {
            return;
        }
        // The text is built on the caller's thread, so the date is the time of the call, not of
        // the send.
        Date now = new Date();
        final String currentTime;
        // SimpleDateFormat is not thread-safe, and reports come from many threads.
        synchronized (dateFormat) {
            currentTime = dateFormat.format(now);
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("Date: ").append(currentTime).append("\n");
        if (tag != null && tag.length() > 0) {
            sb.append("************ TAG: ").append(tag).append("\n\n");
        }
        if (tr != null) {
            StringWriter writer = new StringWriter();
            tr.printStackTrace(new PrintWriter(writer));
            sb.append("************ THROWABLE ************").append("\n\n")
                    .append(writer.toString()).append("\n\n");
        }
        if (msg != null && msg.length() > 0) {
            sb.append("************* ERROR MESSAGE *************").append("\n\n")
                    .append(msg).append("\n\n");
        }
        // Each report gets its own thread. It first resends cached files, then sends this report.
        new Thread(new Runnable() {

            private int retries = 5;

            @Override
            public void run() {
                try {
                    TimeUnit.SECONDS.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Map fileData;
                // Resends cached logs one at a time. It stops at the first failed send and leaves
                // that file for a later thread. A file is deleted only after it was sent. One
                // thread at a time resends, so no file is sent twice.
                synchronized (Logger.class) {
                    while ((fileData = pollLogFile()) != null) {
                        File logFile = (File) fileData.get("file");
                        Object fileContent = fileData.get("content");
                        // Cached files are always resent with status "ERROR", whatever status they
                        // were saved with.
                        if (logFile == null || (fileContent != null && !sendLogItem(fileContent.toString(), "ERROR"))) {
                            break;
                        }
                        if (!logFile.delete()) {
                            Log.e(TAG, "Error delete file " + logFile.getName());
                        }
                    }
                }

                boolean sent = false;
                String log = sb.toString();
                // With retries starting at 5, the pre-decrement gives 4 attempts. Each attempt
                // waits 2 s first, so a report can take up to about 10 s including the initial
                // sleep.
                while (--retries > 0) {
                    try {
                        TimeUnit.SECONDS.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sent = sendLogItem(log, status);
                    if (sent) {
                        break;
                    }
                }
                if (!sent) {
                    // After all attempts fail, the report is cached so that the next writeLog
                    // thread retries it.
                    saveToFile(log, status);
                }
            }
        }).start();
    }

    /**
     * Sends ERROR log message.
     *
     * @param tag message identifier
     * @param msg log message
     * @return How many bytes were written. Zero if not written.
     */
    public static int error(String tag, String msg) {
        writeLog(tag, msg, null, "ERROR");
        return App.isDebugEnabled() ? Log.e(tag, msg) : 0;
    }

    /**
     * Sends WARNING log message.
     *
     * @param tag    message identifier
     * @param msg    log message
     * @param params sending message to server (params[0]). Optional parameter
     * @return How many bytes were written. Zero if not written.
     */
    public static int warn(String tag, String msg, Boolean... params) {
        if (params != null && params.length > 0 && params[0]) {
            writeLog(TAG, msg, null, "WARN");
        }
        return App.isDebugEnabled() ? Log.w(tag, msg) : 0;
    }

    /**
     * Gets a {@link File} and {@link String} from log log files directory.
     *
     * @return {@link Map} contains {@link File} and {@link String} log file content. Null if there are no files with logs in directory.
     */
    private static Map pollLogFile() {
        // Takes whatever entry listFiles returns first, so the resend order is not defined. A read
        // failure returns null, which ends the resend loop.
        File[] logFiles = logDir.listFiles();
        // listFiles gives null when init could not create the directory.
        if (logFiles != null && logFiles.length > 0) {
            File logFile = logFiles[0];
            try {
                String fileContent = readFile(logFile);
                Map resultMap = new HashMap(2);
                resultMap.put("file", logFile);
                resultMap.put("content", fileContent);
                return resultMap;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sends ALERT log message.
     *
     * @param tag message identifier
     * @param msg log message
     */
    public static void alert(String tag, String msg) {
        // The forced flag makes alerts reach the server even in debug builds or when disabled.
        // Nothing is written to logcat.
        writeLog(tag, msg, null, "ALERT", true);
    }

    /**
     * Method which send log {@link String} to API.
     * <p/>
     * For each log item creating {@link LogItem} item and send it.
     *
     * @param logContent log {@link String} content
     * @return true if log item sent successfully
     */
    private static boolean sendLogItem(String logContent, String status) {
        LogItem item = new LogItem(InstallationId.getRecord().uuid, logContent, status);
        try {
            // Only an IOException from execute() counts as a failure. The returned response is not
            // inspected, so any reply counts as sent.
            ApiFactory.getApi().saveLogItem(item).execute();
        } catch (IOException e) {
            Log.e(TAG, "Can't send log item", e);
            return false;
        }
        // Called without the send flag, so this goes to logcat only and does not start another
        // report.
        Logger.info(TAG, "Log item successfully send");
        return true;
    }

    /**
     * Method which saves log content to separate file.
     * <p/>
     * It uses for saving logs data if sending to server failed.
     *
     * @param content log content
     */
    private static void saveToFile(String content, String status) {
        // At most 10 cached files. While full, new failed reports are dropped, not written.
        File[] logFiles = logDir.listFiles();
        // Without the directory (null) the write below fails and is logged.
        if (logFiles != null && logFiles.length >= 10) {
            Logger.info(TAG, "Skipping saving logs to file. Logs directory is full, max amount of files can be = " + 10);
            return;
        }
        // Names look like "ERROR-123456789". The nanoTime suffix keeps names distinct within a
        // process run.
        File logFile = new File(logDir, status + "-" + System.nanoTime());
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true));
            bw.append(content);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            Log.e(TAG, "Error while saving log to file", e);
        }
    }

}

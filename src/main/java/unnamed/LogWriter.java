/*
 * Collects log lines and timing counters in static fields and keeps a log file open. logNote,
 * logSince and logDuration format a line and append it, ending in CRLF, to the in-memory
 * logBuffer; logSince measures from startTime, which is set when the class initialises. run is an
 * endless loop that never returns, so it needs its own thread. Every 1618 ms it opens and creates
 * the log file if none is open, and after an IOException it closes and drops both handles so the
 * next pass tries again.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * 日志写入器
 */
public final class LogWriter implements Runnable
{
    public static OutputStream logStream;
    public static FileConnection logFile;
    public static StringBuffer logBuffer;
    public static long startTime;
    public static long receivedBytes;
    public static long parseTime;
    public static long sendTime;
    public static long connectTime;
    public static long readTime;
    public static long totalBytes;
    public static long receivedCount;
    public static long elapsedTime;

    static {
        new LogWriter();
        logBuffer = new StringBuffer();
        Calendar.getInstance();
        // Fixed at class initialisation; logSince reports times relative to it.
        startTime = System.currentTimeMillis();
    }

    /**
     * 添加日志项 (标签\t//描述)
     * @param label 标签
     * @param description 描述
     */
    public static final void logNote(String label, String description) {
        appendLine(new StringBuffer().append(label).append("\t//").append(description).toString());
    }

    /**
     * 添加相对启动时间的日志项 (标签=毫秒数\t//描述)
     * @param label 标签
     * @param time 时间(ms)
     * @param description 描述
     */
    public static final void logSince(String label, long time, String description) {
        // For example, label "a", time startTime+250 and description "x" give a=250, then the tab
        // separator and x.
        appendLine(new StringBuffer().append(label).append("=").append(time - startTime).append("\t//").append(description).toString());
    }

    /**
     * 添加开始到结束耗时的日志项 (标签毫秒数\t//描述)
     * @param label 标签
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param description 描述
     */
    public static final void logDuration(String label, long startTime, long endTime, String description) {
        // Unlike logSince, no = separates the label from the number: label "t" running from 100 to
        // 350 gives t250.
        appendLine(new StringBuffer().append(label).append(endTime - startTime).append("\t//").append(description).toString());
    }

    private static void appendLine(String line) {
        logBuffer.append(line).append("\r\n");
    }

    /**
     * 打开日志文件 (file:///C:/other/temp.txt)
     */
    public final void run() {
        while (true) {
            try {
                // Once the file is open the handles are kept, so later passes only sleep.
                if (logFile == null) {
                    logFile = (FileConnection) Connector.open("file:///C:/other/temp.txt", Connector.READ_WRITE);
                    logFile.create();
                    logStream = logFile.openOutputStream();
                }
            }
            catch (IOException e) {
                try {
                    if (logFile != null) logFile.close();
                    if (logStream != null) logStream.close();
                }
                catch (IOException e2) { }
                // Both handles are nulled even if closing failed, so the pass after the sleep
                // starts from scratch.
                logFile = null;
                logStream = null;
            }
            try {
                Thread.sleep(1618L);
            }
            catch (InterruptedException e2) { }
        }
    }
}

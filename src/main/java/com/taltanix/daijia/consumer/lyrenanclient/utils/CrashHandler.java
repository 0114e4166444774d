/*
 * Constructing a CrashHandler replaces the process's default handler. On a crash, the stack trace
 * is formatted once and used both for the log and for a file, and then the crash is handed on.
 */
package com.taltanix.daijia.consumer.lyrenanclient.utils;

import com.taltanix.daijia.consumer.lyrenanclient.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常的处理：记录日志并把堆栈保存到应用的files目录，再交给在任何CrashHandler之前安装的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Static, so every instance shares the handler that was found before the first CrashHandler.
     * It is null when none was set, and then the crash goes no further.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;
    private final Application application;

    public CrashHandler(Application application) {
        this.application = application;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second CrashHandler must not record the first one as the earlier handler, or a crash
        // would be passed from one CrashHandler to the other without end.
        if (!(current instanceof CrashHandler)) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        LogUtil.e(TAG, trace.toString());
        try {
            // The name carries the crash time in milliseconds, so each crash gets its own file in
            // getFilesDir.
            FileOutputStream out = new FileOutputStream(new File(application.getFilesDir(), "crash-" + System.currentTimeMillis() + ".log"));
            try {
                out.write(trace.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write is only logged, so the earlier handler still runs.
            LogUtil.e(TAG, "保存崩溃日志失败:" + e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}

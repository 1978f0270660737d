/*
 * Application subclass holding process-wide settings: server addresses, a single-thread executor
 * and a root folder on external storage. onCreate fills in the executor and the folder, so other
 * classes must not read those fields before the application has started.
 */
package com.melbelio.jinxingda.base;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApplication extends Application {
    public static String serverHost = "192.168.11.10";
    public static int serverRetryCount = 6;
    /**
     * Both URLs are built once from serverHost when the class loads. Assigning serverHost later
     * changes neither serverUrl nor serverSocketUrl.
     */
    public static String serverUrl = "http://" + serverHost + "/ch1";
    public static String serverSocketUrl = "sf://" + serverHost + ":54188";
    public static String rootDir;
    public static ExecutorService executor;
    public static byte[] cachedBytes;

    private static MyApplication instance;

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        getPackageManager();

        // With a single worker thread, submitted tasks run one at a time and in order.
        // SocketClient runs both its connect step and its read loop on this thread.
        executor = Executors.newSingleThreadExecutor();

        initRootDir();
    }

    /**
     * rootDir is only assigned when external storage is mounted; otherwise it keeps its earlier
     * value, and while that is null no folder is made.
     */
    public static void initRootDir() {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            rootDir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/JJRC/";
        }
        if (rootDir == null) {
            return;
        }

        File dir = new File(rootDir);
        if (!dir.exists()) {
            try {
                // mkdir creates only the last path element, and its false return is ignored. A
                // SecurityException is swallowed, which leaves rootDir set even when the folder
                // does not exist.
                dir.mkdir();
            } catch (SecurityException e) {
            }
        }
    }

    public static MyApplication getInstance() {
        return instance;
    }
}

/*
 * Gives each installation of the app a random UUID string. The UUID is created once, kept in a
 * file named "installation" in the app's files directory, and cached in a static field.
 * getIdentifier creates the file when it is absent, reads it, and rewrites it with a fresh UUID
 * when it reads back empty; each helper opens and closes the file itself.
 */
package com.quavaren.wallaby.util;

import android.content.ContextWrapper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
    public volatile static String __identifier;

    private Installation() {
        throw new UnsupportedOperationException("Instantiation of this class is not allowed.");
    }

    public static String getIdentifier(ContextWrapper contextWrapper) {
        // The volatile field lets later calls return the cached value without locking, and the
        // second check inside the lock stops two first callers from each writing a new file.
        if(__identifier == null) {
            synchronized (Installation.class) {
                if(__identifier == null) {
                    File installation = new File(contextWrapper.getFilesDir(), "installation");
                    try {
                        if (!installation.exists()){
                            writeInstallationFile(installation);
                        }

                        __identifier = readInstallationFile(installation);
                        if (TextUtils.isEmpty(__identifier)) {
                            writeInstallationFile(installation);
                            __identifier = readInstallationFile(installation);
                        }
                    } catch (Exception e) {
                        // Any I/O failure reaches the caller as an unchecked RuntimeException that
                        // wraps the cause.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return __identifier;
    }

    public static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(installation, "r");
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        } finally {
            if (f != null) {
                f.close();
            }
        }
    }

    public static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = null;
        try {
            String id = UUID.randomUUID().toString();
            out = new FileOutputStream(installation);
            out.write(id.getBytes());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}

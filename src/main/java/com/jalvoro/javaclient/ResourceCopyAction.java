/*
 * Copies a classpath resource into a file at a given path and reports success as a Boolean; run
 * simply delegates to copy so the work can be executed as a PrivilegedAction.
 */
package com.jalvoro.javaclient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedAction;

final class ResourceCopyAction
        implements PrivilegedAction {

    ResourceCopyAction(String s, String s1) {
        filePath = s;
        resourcePath = s1;
    }

    public Boolean copy() {
        try {
            File file = new File(filePath);
            // The path is resolved relative to the AppUtils package unless it starts with a slash;
            // a missing resource yields null, making the read below throw.
            InputStream inputstream = AppUtils.class.getResourceAsStream(resourcePath);
            OutputStream outputstream = new BufferedOutputStream(new FileOutputStream(file));
            byte abyte0[] = new byte[2048];
            do {
                int k = inputstream.read(abyte0);
                // A read of -1 means end of stream and ends the loop.
                if (k <= 0)
                    break;
                outputstream.write(abyte0, 0, k);
            } while (true);
            outputstream.flush();
            outputstream.close();
            inputstream.close();
            return Boolean.TRUE;
        } catch (Exception e) {
        }
        // Reached only when any exception was thrown during the copy.
        return Boolean.FALSE;
    }

    public Object run() {
        return copy();
    }

    final String filePath;
    final String resourcePath;
}

/*
 * Reads one of two fixed sample files into data in one pass, the first for type 0 and the second
 * for any other value. Errors are logged, not thrown, so if the file cannot be opened data stays
 * null.
 */
package com.jalvoro.javaclient.product.jpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SampleFileLoader {

    File file = null;
    public byte[] data;

    public SampleFileLoader(int type) {
        InputStream input = null;

        try {
            if (type == 0) {
                file = new File("D:/WORK/Decode_AST2000/t2_1024x768.420");
            } else {
                file = new File("D:/WORK/Decode_AST2000/OSD.bin");
            }
            input = new FileInputStream(file);
            // The array is sized from available() before the single read that fills it.
            data = new byte[input.available()];
            input.read(data);

        } catch (FileNotFoundException ex) {
            Logger.getLogger(SampleFileLoader.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SampleFileLoader.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The stream is closed whether or not reading succeeded, and a failure while closing
            // is only logged.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(SampleFileLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}

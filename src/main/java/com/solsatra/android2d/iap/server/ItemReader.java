package com.solsatra.android2d.iap.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of a server response; content holds the text of the last one read.
 */
public class ItemReader {
    public String content = "";

    void read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        content = out.toString("UTF-8");
    }
}

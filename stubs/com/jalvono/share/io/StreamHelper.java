/*
 * Stand-in for the maker's shared stream utility (com.jalvono.share), which can't be had here.
 */
package com.jalvono.share.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelper {

    //
    // copy all bytes of the input stream to the output stream
    //
    public static void copy(InputStream in, OutputStream out) throws IOException {
        if (in == null || out == null) {
            throw new IllegalArgumentException("stream is null");
        }
        in.transferTo(out);
        out.flush();
    }
}

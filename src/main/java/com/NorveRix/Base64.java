package com.NorveRix;

import java.io.UnsupportedEncodingException;

/**
 * Base64 as the shell's requests carry it.
 */
class Base64 {
    /** The bytes that the Base64 text, read in the given charset, stands for. */
    static byte[] decode(String text, String charset) throws UnsupportedEncodingException {
        return android.util.Base64.decode(text.getBytes(charset), android.util.Base64.DEFAULT);
    }
}

/*
 * Stand-in for Chilkat's CkString (Chilkat for Android is not served): a holder for a string
 * answer.
 */
package com.chilkatsoft;

public class CkString {
    private String value = "";

    void setString(String s) {
        value = s == null ? "" : s;
    }

    public String getString() {
        return value;
    }
}

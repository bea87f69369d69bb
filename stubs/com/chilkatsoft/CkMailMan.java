/*
 * Stand-in for Chilkat's CkMailMan (Chilkat for Android is not served): the app only constructs it.
 * UnlockComponent refuses every code.
 */
package com.chilkatsoft;

public class CkMailMan {
    public boolean UnlockComponent(String code) {
        return false;
    }
}

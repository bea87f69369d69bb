/*
 * Stand-in for Chilkat's CkImap (Chilkat for Android is not served): the app only constructs it.
 * UnlockComponent refuses every code.
 */
package com.chilkatsoft;

public class CkImap {
    public boolean UnlockComponent(String code) {
        return false;
    }
}

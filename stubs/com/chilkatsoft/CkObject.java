/*
 * Part of the stand-in for Chilkat (Chilkat for Android is not served): what its components share
 * here, the unlock that refuses every code and the text of the last error.
 */
package com.chilkatsoft;

abstract class CkObject {
    String lastError = "";

    interface Op {
        boolean run() throws Exception;
    }

    /** Runs op; false, with failureText() or the exception as lastErrorText, when it fails. */
    boolean call(Op op) {
        try {
            if (op.run()) return true;
            lastError = failureText();
        } catch (Exception e) {
            lastError = e.toString();
        }
        return false;
    }

    String failureText() {
        return "failed";
    }

    public boolean UnlockComponent(String code) {
        lastError = "UnlockComponent: unlock codes are not accepted by this stand-in";
        return false;
    }

    public String lastErrorText() {
        return lastError;
    }
}

/*
 * Stand-in for Chilkat's CkSshKey (Chilkat for Android is not served): an OpenSSH private key and
 * its password, checked with JSch.
 */
package com.chilkatsoft;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CkSshKey {
    private String key;
    private String password;

    /** The text of the file, or null. */
    public String loadText(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public void put_Password(String password) {
        this.password = password;
    }

    /** Takes the key when JSch can read it (and decrypt it with the password, if it is encrypted). */
    public boolean FromOpenSshPrivateKey(String text) {
        try {
            KeyPair kp = KeyPair.load(new JSch(), text.getBytes(StandardCharsets.UTF_8), null);
            boolean ok = !kp.isEncrypted() || kp.decrypt(password);
            kp.dispose();
            if (ok) key = text;
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    byte[] privateKey() {
        return key.getBytes(StandardCharsets.UTF_8);
    }

    byte[] passphrase() {
        return password == null ? null : password.getBytes(StandardCharsets.UTF_8);
    }
}

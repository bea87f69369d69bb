/*
 * Stand-in for Chilkat's CkZip (Chilkat for Android is not served): only the members that the app
 * calls, doing the work through zip4j. Entries are named relative to AppendFromDir, or to the
 * folder of the filter. UnlockComponent refuses every code.
 */
package com.chilkatsoft;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Collects files and their entry names in two parallel lists, which NewZip clears and
 * WriteZipAndClose writes through zip4j after deleting any file already at path, using
 * ZIP_STANDARD encryption only when PasswordProtect is set and a password is given; OpenZip, Unzip
 * and CloseZip work on a separate opened ZipFile instead.
 */
public class CkZip extends CkObject {
    private String path;
    private ZipFile zip;
    private String password;
    private boolean passwordProtect;
    private String appendFromDir = "";
    private final ArrayList<File> files = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();

    public void SetPassword(String pwd) { password = pwd; }
    public void put_PasswordProtect(boolean b) { passwordProtect = b; }
    public void put_AppendFromDir(String dir) { appendFromDir = dir; }

    /** Starts a new zip, written to path by WriteZipAndClose. */
    public boolean NewZip(String path) {
        this.path = path;
        files.clear();
        names.clear();
        return true;
    }

    /** Adds the files that match the filter's last part (* and ?), and with recurse and a
     * wildcard those in subfolders too. */
    public boolean AppendFiles(String filter, boolean recurse) {
        File f = new File(filter);
        if (!f.isAbsolute()) f = new File(new File(appendFromDir).getAbsoluteFile(), filter);
        File dir = f.getParentFile();
        String base = appendFromDir.length() > 0 ? new File(appendFromDir).getAbsolutePath() : dir.getAbsolutePath();
        Pattern mask = Pattern.compile(("\\Q" + f.getName() + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"), Pattern.CASE_INSENSITIVE);
        int before = files.size();
        add(dir, mask, recurse && f.getName().matches(".*[*?].*"), base);
        if (files.size() == before) {
            lastError = "AppendFiles: no file matches " + filter;
            return false;
        }
        return true;
    }

    private void add(File dir, Pattern mask, boolean recurse, String base) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) {
                if (recurse) add(c, mask, true, base);
            } else if (mask.matcher(c.getName()).matches()) {
                files.add(c);
                names.add(c.getAbsolutePath().substring(base.length() + 1));
            }
        }
    }

    public boolean AppendOneFileOrDir(String path, boolean saveExtraPath) {
        File f = new File(path);
        if (f.isDirectory()) return AppendFiles(new File(f, "*").getPath(), true);
        if (!f.isFile()) {
            lastError = "AppendOneFileOrDir: " + path + " not found";
            return false;
        }
        files.add(f);
        names.add(saveExtraPath ? f.getPath() : f.getName());
        return true;
    }

    public boolean WriteZipAndClose() {
        return call(() -> {
            new File(path).delete();
            boolean encrypt = passwordProtect && password != null;
            ZipFile zf = new ZipFile(path, encrypt ? password.toCharArray() : null);
            for (int i = 0; i < files.size(); i++) {
                ZipParameters p = new ZipParameters();
                p.setFileNameInZip(names.get(i));
                if (encrypt) {
                    p.setEncryptFiles(true);
                    p.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                }
                zf.addFile(files.get(i), p);
            }
            zf.close();
            return true;
        });
    }

    public boolean OpenZip(String path) {
        return call(() -> {
            zip = new ZipFile(path);
            if (!zip.isValidZipFile()) throw new Exception(path + " is not a zip file");
            return true;
        });
    }

    public boolean get_PasswordProtect() {
        try {
            return zip != null ? zip.isEncrypted() : passwordProtect;
        } catch (Exception e) {
            return false;
        }
    }

    /** Extracts the open zip into dir; the number of files, or -1. */
    public int Unzip(String dir) {
        try {
            if (password != null) zip.setPassword(password.toCharArray());
            int n = 0;
            for (FileHeader h : zip.getFileHeaders()) {
                if (!h.isDirectory()) n++;
            }
            zip.extractAll(dir);
            return n;
        } catch (Exception e) {
            lastError = e.toString();
            return -1;
        }
    }

    public void CloseZip() {
        try {
            if (zip != null) zip.close();
        } catch (Exception e) {
            lastError = e.toString();
        }
        zip = null;
    }
}

/*
 * Stand-in for Chilkat's CkSFtpDir (Chilkat for Android is not served): the entries of a remote
 * folder that CkSFtp.ReadDir read.
 */
package com.chilkatsoft;

import java.util.ArrayList;

public class CkSFtpDir {
    final ArrayList<CkSFtpFile> files = new ArrayList<>();

    public int get_NumFilesAndDirs() {
        return files.size();
    }

    public CkSFtpFile GetFileObject(int index) {
        return index >= 0 && index < files.size() ? files.get(index) : null;
    }
}

/*
 * Stand-in for Chilkat's CkSFtpFile (Chilkat for Android is not served): one entry of a remote
 * folder, from JSch's listing.
 */
package com.chilkatsoft;

import com.jcraft.jsch.ChannelSftp;

import java.util.Date;

public class CkSFtpFile {
    private final ChannelSftp.LsEntry entry;

    CkSFtpFile(ChannelSftp.LsEntry entry) {
        this.entry = entry;
    }

    public boolean get_IsDirectory() { return entry.getAttrs().isDir(); }
    public void get_Filename(CkString out) { out.setString(entry.getFilename()); }
    public int get_Size32() { return (int) entry.getAttrs().getSize(); }
    public void get_LastModifiedTime(SYSTEMTIME out) { out.set(new Date(entry.getAttrs().getMTime() * 1000L)); }
}

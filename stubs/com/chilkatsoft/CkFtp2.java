/*
 * Stand-in for Chilkat's CkFtp2 (Chilkat for Android is not served): only the members that the
 * app calls, doing the work through Apache commons-net's FTPClient. UnlockComponent refuses every
 * code.
 */
package com.chilkatsoft;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Routes every call through one commons-net FTPClient: Connect also logs in and switches to
 * binary, and the index getters share a listing that stays cached until get_NumFilesAndDirs or
 * ChangeRemoteDir replaces it, so a rename, delete or upload in between does not show in them.
 */
public class CkFtp2 extends CkObject {
    private final FTPClient client = new FTPClient();
    private String hostname, username, password;
    private int port = 21;
    private boolean passive = true;
    private FTPFile[] listing;

    @Override
    String failureText() {
        return client.getReplyString();
    }

    public boolean get_Passive() { return passive; }
    public void put_Passive(boolean b) {
        passive = b;
        if (b) client.enterLocalPassiveMode();
        else client.enterLocalActiveMode();
    }
    public boolean get_IsConnected() { return client.isConnected(); }
    public void put_Hostname(String s) { hostname = s; }
    public void put_Username(String s) { username = s; }
    public void put_Password(String s) { password = s; }
    public void put_ConnectTimeout(int seconds) { client.setConnectTimeout(seconds * 1000); }
    public void put_Port(int p) { port = p; }

    public boolean Connect() {
        return call(() -> {
            client.connect(hostname, port);
            if (!client.login(username, password)) {
                String reply = client.getReplyString().trim();
                client.disconnect();
                throw new IOException(reply);
            }
            if (passive) client.enterLocalPassiveMode();
            return client.setFileType(FTP.BINARY_FILE_TYPE);
        });
    }

    public boolean Disconnect() {
        return call(() -> {
            if (client.isConnected()) {
                client.logout();
                client.disconnect();
            }
            return true;
        });
    }

    private FTPFile file(int index) throws IOException {
        if (listing == null) listing = client.listFiles();
        if (index < 0 || index >= listing.length) throw new IOException("No file at index " + index);
        return listing[index];
    }

    /** Lists the current remote folder; the index-based getters read that listing. */
    public int get_NumFilesAndDirs() {
        try {
            listing = client.listFiles();
            return listing.length;
        } catch (IOException e) {
            lastError = e.toString();
            listing = null;
            return -1;
        }
    }

    public boolean GetIsDirectory(int index) {
        try {
            return file(index).isDirectory();
        } catch (IOException e) {
            lastError = e.toString();
            return false;
        }
    }

    public boolean GetFilename(int index, CkString out) {
        return call(() -> {
            out.setString(file(index).getName());
            return true;
        });
    }

    public int GetSize(int index) {
        try {
            return (int) file(index).getSize();
        } catch (IOException e) {
            lastError = e.toString();
            return -1;
        }
    }

    public boolean GetLastModifiedTime(int index, SYSTEMTIME out) {
        return call(() -> {
            out.set(file(index).getTimestamp().getTime());
            return true;
        });
    }

    public boolean RenameRemoteFile(String from, String to) { return call(() -> client.rename(from, to)); }
    public boolean SetTypeAscii() { return call(() -> client.setFileType(FTP.ASCII_FILE_TYPE)); }
    public boolean SetTypeBinary() { return call(() -> client.setFileType(FTP.BINARY_FILE_TYPE)); }
    public boolean DeleteRemoteFile(String f) { return call(() -> client.deleteFile(f)); }
    public boolean CreateRemoteDir(String d) { return call(() -> client.makeDirectory(d)); }
    public boolean RemoveRemoteDir(String d) { return call(() -> client.removeDirectory(d)); }

    public boolean ChangeRemoteDir(String d) {
        listing = null;
        return call(() -> client.changeWorkingDirectory(d));
    }

    public boolean PutFile(String local, String remote) {
        return call(() -> {
            try (InputStream in = new FileInputStream(local)) {
                return client.storeFile(remote, in);
            }
        });
    }

    /** The local file is opened only once the server sends the file, so a refused one leaves it as it was. */
    public boolean GetFile(String remote, String local) {
        return call(() -> {
            InputStream in = client.retrieveFileStream(remote);
            if (in == null) return false;
            try (in; OutputStream out = new FileOutputStream(local)) {
                in.transferTo(out);
            }
            return client.completePendingCommand();
        });
    }

    /** Sends the command line as it is; out gets the server's reply. */
    public boolean SendCommand(String cmd, CkString out) {
        return call(() -> {
            int code = client.sendCommand(cmd);
            out.setString(client.getReplyString().trim());
            return code < 400;
        });
    }
}

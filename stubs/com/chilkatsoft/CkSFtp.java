/*
 * Stand-in for Chilkat's CkSFtp (Chilkat for Android is not served): only the members that the app
 * calls, doing the work through JSch. Handles are names for an open path. UnlockComponent refuses
 * every code.
 */
package com.chilkatsoft;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.util.HashMap;
import java.util.Vector;

public class CkSFtp extends CkObject {
    private final JSch jsch = new JSch();
    private Session session;
    private ChannelSftp channel;
    private String host;
    private int port, timeoutMs;
    private final HashMap<String, String> handles = new HashMap<>();
    private int nextHandle = 1;

    public void put_ConnectTimeoutMs(int ms) { timeoutMs = ms; }
    public boolean get_IsConnected() { return session != null && session.isConnected(); }

    /** Keeps the server's address; the SSH session is opened by the authentication. */
    public boolean Connect(String host, int port) {
        // Only records the address and always returns true, unlike Chilkat, whose Connect opens
        // the SSH connection; a wrong host or port first fails in AuthenticatePw or
        // AuthenticatePk.
        this.host = host;
        this.port = port;
        return true;
    }

    private boolean open(String user, String password) throws Exception {
        session = jsch.getSession(user, host, port);
        if (password != null) session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(timeoutMs);
        return true;
    }

    public boolean AuthenticatePw(String user, String password) {
        return call(() -> open(user, password));
    }

    public boolean AuthenticatePk(String user, CkSshKey key) {
        return call(() -> {
            jsch.removeAllIdentity();
            jsch.addIdentity(user, key.privateKey(), null, key.passphrase());
            return open(user, null);
        });
    }

    public boolean InitializeSftp() {
        return call(() -> {
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(timeoutMs);
            return true;
        });
    }

    public void Disconnect() {
        if (channel != null) channel.disconnect();
        if (session != null) session.disconnect();
        channel = null;
        session = null;
    }

    private String handle(String path) {
        String h = "H" + nextHandle++;
        handles.put(h, path);
        return h;
    }

    /** A handle for the remote file; one opened "openExisting" must exist. */
    public String openFile(String path, String access, String createDisposition) {
        // Unlike Chilkat, nothing is opened or created on the server: the handle only names the
        // path, the one server call is the stat for openExisting, and CloseHandle just drops the
        // name.
        if ("openExisting".equals(createDisposition) && !call(() -> channel.stat(path) != null)) return null;
        return handle(path);
    }

    public String openDir(String path) {
        return call(() -> channel.stat(path).isDir()) ? handle(path) : null;
    }

    public boolean CloseHandle(String h) {
        return handles.remove(h) != null;
    }

    public boolean UploadFile(String h, String local) {
        return call(() -> {
            channel.put(local, handles.get(h));
            return true;
        });
    }

    public boolean DownloadFile(String h, String local) {
        return call(() -> {
            channel.get(handles.get(h), local);
            return true;
        });
    }

    public CkSFtpDir ReadDir(String h) {
        try {
            CkSFtpDir dir = new CkSFtpDir();
            for (Object o : (Vector<?>) channel.ls(handles.get(h))) {
                ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) o;
                if (!e.getFilename().equals(".") && !e.getFilename().equals("..")) dir.files.add(new CkSFtpFile(e));
            }
            return dir;
        } catch (Exception e) {
            lastError = e.toString();
            return null;
        }
    }

    public boolean RenameFileOrDir(String from, String to) {
        return call(() -> {
            channel.rename(from, to);
            return true;
        });
    }

    public boolean RemoveFile(String path) {
        return call(() -> {
            channel.rm(path);
            return true;
        });
    }

    public boolean CreateDir(String path) {
        return call(() -> {
            channel.mkdir(path);
            return true;
        });
    }

    public boolean RemoveDir(String path) {
        return call(() -> {
            channel.rmdir(path);
            return true;
        });
    }
}

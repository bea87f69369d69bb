/*
 * Gives one API over a Chilkat FTP client and an optional Chilkat SFTP client, and `sftp` being
 * non-null selects SFTP for every branching method. Switch modes with `set_UseSSH` before
 * `Connect`, then browse, transfer and disconnect. In SFTP mode the index-based file getters read
 * a directory snapshot that `ChangeRemoteDir` stores, and they fetch "." on first use. Each public
 * operation first rejects calls while another thread's async transfer is alive. An async GET or
 * PUT runs the same synchronous transfer on an `FtpThread`, which then reports the outcome to the
 * main service as a JavaScript event.
 */
package com.NorveRix;

import com.chilkatsoft.CkSFtpFile;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

public class IDFTP 
{

    static {
	    // Runs once when the class loads, so the native library is in place before the constructor
	    // creates any Chilkat object.
	    System.loadLibrary("chilkat");
    }

    /**
     * The FTP client is created in the constructor and is kept even while SFTP mode is on.
     */
    private com.chilkatsoft.CkFtp2 ftp;
    /**
     * Null means FTP mode; `set_UseSSH` creates and drops this client.
     */
    private com.chilkatsoft.CkSFtp sftp;
    /**
     * A directory listing read by the last SFTP `ChangeRemoteDir`; file indexes given to the
     * getters refer to entries of this snapshot.
     */
    private com.chilkatsoft.CkSFtpDir sftpCurrDir;

    /**
     * When non-empty, `Connect` loads it through `CkSshKey.loadText` and authenticates by public
     * key, and the Password argument then serves only as the key's passphrase.
     */
    public String sshKey;

    /**
     * Runs one blocking GET or PUT off the caller's thread and posts the result to the web UI as
     * an IDEvent script.
     */
    class FtpThread extends Thread {	
		public IDFTP Ftp;
		public String Operation, RemoteFilePath, LocalFilePath;
    	public FtpThread(IDFTP ftp, String op, String remote, String local) {       
    		super();
    		Ftp = ftp;
    		Operation = op;
    		RemoteFilePath = remote;
    		LocalFilePath = local;
    	}  

    	public void run() {
    		boolean ok = false;
    		try {
	    		// An operation string other than GET or PUT transfers nothing, yet still ends with
	    		// ok set to true.
	    		if (Operation.equals("GET")) {
	    			Ftp.GetFile(RemoteFilePath, LocalFilePath, false);
	    		} else if (Operation.equals("PUT")) {
	    			Ftp.PutFile(LocalFilePath, RemoteFilePath, false);
	    		}
	    		ok = true;
			} catch (Exception e) {
		    	Glb.DLog(String.format("[Service::FTP_%sFILE] Can't %s file async", Operation, Operation));
			}
		   	// Stays -1 only if the length call throws; `File.length` returns 0 for a missing file,
		   	// so a failed GET usually reports 0.
		   	long fileLen = -1;
		   	try {
		   		fileLen = new File(LocalFilePath).length();
		   	} catch(Exception e) {}            	
		   	// Drops the main service path plus five more characters; e.g. Path "/data/app" and
		   	// local "/data/app/www/img/a.png" give "img/a.png".
		   	String filePath = LocalFilePath.substring(Glb.getViewController().mainSvc.Path.length() + 5);
		   	// Keeps only the name after the last "/"; with no "/" in the path, lastIndexOf gives
		   	// -1 and the whole string is kept.
		   	LocalFilePath = LocalFilePath.substring(LocalFilePath.lastIndexOf("/") + 1);
			// The relative path is sent only on success, so an empty path argument tells the page
			// that the transfer failed.
			Glb.getViewController().mainSvc.ExecuteJS(String.format("new IDEvent(\"IWFiles\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"%s\", \"%s\", \"\", \"%s\", null, null, %d);", Operation, LocalFilePath, ok ? filePath : "", fileLen));
        }
    };
    /**
     * Never reset to null after a transfer ends, so checks pair it with `isAlive`.
     */
    private FtpThread ftp_thread = null;

    
    /**
     * Only the FTP client exists after construction; SFTP mode needs a later `set_UseSSH(true)`.
     */
    public IDFTP() {
    	ftp = new com.chilkatsoft.CkFtp2();
		ftp.UnlockComponent("CHILKAT_FTP_UNLOCK_CODE");
	}

    public Object GetNative() {
    	return sftp == null ? ftp : sftp;
    }

    // auxiliary FTP & SFTP functions
    
    private String GetLastFtpErrorText() {
		// Takes the error text from whichever client is active, so it must be read right after the
		// failing call on that client.
		return sftp != null ? sftp.lastErrorText() : ftp.lastErrorText();
    }
    
    /**
     * Throws when the index is outside the snapshot, instead of returning null to the caller.
     */
    private CkSFtpFile GetSFtpFile(int Index) throws Exception {
    	if (sftpCurrDir == null) ChangeRemoteDir(".");
    	CkSFtpFile file = sftpCurrDir.GetFileObject(Index);
		if (file == null)
			throw new Exception("Can't locate file (Index = " + Index + "): " + GetLastFtpErrorText());
		return file;
    }

    private void PendingAsyncOperation() throws Exception {
        // the async worker itself runs the synchronous transfer
        if (ftp_thread != null && ftp_thread != Thread.currentThread() && ftp_thread.isAlive())
        	throw new Exception("Another async operation is pending");
    }
    
    // FTP properties
    
    public boolean PassiveMode() throws Exception {
		// The mode check comes before the pending-transfer check, so SFTP callers get this error
		// even while a transfer is running.
		if (sftp != null) throw new Exception("PassiveMode not supported for SFTP");
    	PendingAsyncOperation();
    	return ftp.get_Passive();
	}
    
    public void set_PassiveMode(boolean mode) throws Exception {
 		if (sftp != null) throw new Exception("PassiveMode not supported for SFTP");
      	PendingAsyncOperation();
    	ftp.put_Passive(mode);
	}   
     
    // FTP functions
    
    public boolean IsConnected() {
        // A live worker counts as connected, so `Connect` and `set_UseSSH` refuse to run during an
        // async transfer.
        if (ftp_thread != null && ftp_thread.isAlive())
        	return true;
        return sftp != null ? sftp.get_IsConnected() : ftp.get_IsConnected();
    }

    public void Connect(String Host, String Username, String Password, int Timeout) throws Exception {
    	// Port -1 means default: 22 for SFTP, while FTP leaves the client's own port setting
    	// untouched.
    	Connect(Host, Username, Password, Timeout, -1);
    }

    public void Connect(String Host, String Username, String Password, int Timeout, int Port) throws Exception {
        PendingAsyncOperation();
    	if (IsConnected()) throw new Exception("Connection already established");
    	if (sftp != null) {
    		if (Port == -1) Port = 22;
    		// Timeout is in seconds; SFTP wants milliseconds (30 becomes 30000), while the FTP
    		// client receives the seconds unchanged.
    		sftp.put_ConnectTimeoutMs(Timeout * 1000);
    		if (!sftp.Connect(Host, Port))
    			throw new Exception("SFTP connect error: " + GetLastFtpErrorText());
    		if (sshKey != null && sshKey.length() > 0) {
    			com.chilkatsoft.CkSshKey key = new com.chilkatsoft.CkSshKey();
    			String privKey = key.loadText(sshKey);
    			if (privKey == null)
        			throw new Exception("LoadText error: " + GetLastFtpErrorText());
    			if (Password.length() > 0) key.put_Password(Password);
    	    	if (!key.FromOpenSshPrivateKey(privKey))
        			throw new Exception("FromOpenSshPrivateKey error: " + GetLastFtpErrorText());
    			if (!sftp.AuthenticatePk(Username, key))
        			throw new Exception("AuthenticatePk error: " + GetLastFtpErrorText());
    		} else {
        		if (!sftp.AuthenticatePw(Username, Password))
        			throw new Exception("AuthenticatePw error: " + GetLastFtpErrorText());
    		}
			// Order matters: connect, then authenticate, then initialize the SFTP subsystem before
			// any file call.
			if (!sftp.InitializeSftp())
    			throw new Exception("InitializeSftp error: " + GetLastFtpErrorText());
    	} else {
    		ftp.put_Hostname(Host);
    		ftp.put_Username(Username);
    		ftp.put_Password(Password);
    		ftp.put_ConnectTimeout(Timeout);
    		if (Port != -1) ftp.put_Port(Port);
    		if (!ftp.Connect())
    			throw new Exception("FTP connect error: " + GetLastFtpErrorText());
    	}
    }
    
    /**
     * Only sets the thread's interrupt flag; `run()` never checks it, so the effect depends on the
     * blocking Chilkat call.
     */
    public void AbortAsyncOperation() {
        if(ftp_thread != null && ftp_thread.isAlive())
            ftp_thread.interrupt();
    }
        
    public void Disconnect() throws Exception {
    	PendingAsyncOperation();
    	// SFTP disconnect reports no failure here, unlike the FTP branch.
    	if (sftp != null)
    		sftp.Disconnect();
    	else if (!ftp.Disconnect())
			throw new Exception("FTP disconnect error: " + GetLastFtpErrorText());
    }

    public int GetNumFiles() throws Exception {
        PendingAsyncOperation();
		if (sftp != null) {
	    	// The count covers both files and directories; FTP uses the listing the client keeps
	    	// for its current remote directory.
	    	if (sftpCurrDir == null) ChangeRemoteDir(".");
    		return sftpCurrDir.get_NumFilesAndDirs();
		} else {
			return ftp.get_NumFilesAndDirs();
		}
    }
    
    public boolean GetIsDirectory(int Fileindex) throws Exception {
        PendingAsyncOperation();
		if (sftp != null) {
			return GetSFtpFile(Fileindex).get_IsDirectory();
		} else {
			return ftp.GetIsDirectory(Fileindex);
		}
    }
    
    public String GetFileName(int Fileindex) throws Exception {
        PendingAsyncOperation();
        com.chilkatsoft.CkString f = new com.chilkatsoft.CkString();
		if (sftp != null) {
			GetSFtpFile(Fileindex).get_Filename(f);
		} else {
			ftp.GetFilename(Fileindex, f);
		}
        return f.getString();
    }

    public int GetFileSize(int Fileindex) throws Exception {
        PendingAsyncOperation();
		if (sftp != null) {
			// Uses the 32-bit size, so the result is an int in both modes.
			return GetSFtpFile(Fileindex).get_Size32();
		} else {
			return ftp.GetSize(Fileindex);
		}
    }
    
    public Date GetFileDateTime(int Fileindex) throws Exception {
        PendingAsyncOperation();
        com.chilkatsoft.SYSTEMTIME dt = new com.chilkatsoft.SYSTEMTIME();
		if (sftp != null) {
			GetSFtpFile(Fileindex).get_LastModifiedTime(dt);
		} else {
			ftp.GetLastModifiedTime(Fileindex, dt);
		}
		// SYSTEMTIME months start at 1 and GregorianCalendar months at 0, so wMonth 3 becomes 2
		// (March); milliseconds are dropped and the default time zone applies.
		return new GregorianCalendar(dt.getWYear(), dt.getWMonth() - 1, dt.getWDay(), dt.getWHour(), dt.getWMinute(), dt.getWSecond()).getTime();
    }

    public boolean RenameRemoteFile(String OldFilename, String NewFilename) throws Exception {
    	PendingAsyncOperation();
        boolean result;
        if (sftp != null)
        	result = sftp.RenameFileOrDir(OldFilename, NewFilename);
        else
        	result = ftp.RenameRemoteFile(OldFilename, NewFilename);
        // Either returns true or throws, so the boolean result never carries a failure.
        if (!result)
    		throw new Exception("FTP rename file error: " + GetLastFtpErrorText());
        return true;
    }

    public void PutFile(String LocalFilePath, String RemoteFilePath, boolean Async) throws Exception {
        PendingAsyncOperation();
        if (Async) {
        	// Returns at once; the worker calls back into PutFile with Async false, and the
        	// outcome arrives only through the JavaScript event.
        	ftp_thread = new FtpThread(this, "PUT", RemoteFilePath, LocalFilePath);
        	ftp_thread.start();            
        } else {
	        if (sftp != null) {
	        	// The createTruncate disposition overwrites an existing remote file; the handle
	        	// must be closed after the upload.
	        	String hfile = sftp.openFile(RemoteFilePath, "readWrite", "createTruncate");
	    		if (hfile == null)
	    			throw new Exception("SFTP OpenFile error: " + GetLastFtpErrorText());
	    		if (!sftp.UploadFile(hfile, LocalFilePath))
	    			throw new Exception("SFTP UploadFile error: " + GetLastFtpErrorText());
	    		if (!sftp.CloseHandle(hfile))
	    			throw new Exception("SFTP CloseHandle error: " + GetLastFtpErrorText());
	        } else {        	
		    	if (!ftp.PutFile(LocalFilePath, RemoteFilePath))
		    		throw new Exception("FTP PutFile error: " + GetLastFtpErrorText());
	        }
        }
    }
    
    public void GetFile(String RemoteFilePath, String LocalFilePath, boolean Async) throws Exception {
        PendingAsyncOperation();
        if (Async) {
        	ftp_thread = new FtpThread(this, "GET", RemoteFilePath, LocalFilePath);
        	ftp_thread.start();
        } else {
	        if (sftp != null) {
	        	// Opens the remote file read-only and only if it already exists, then downloads
	        	// through the handle and closes it.
	        	String hfile = sftp.openFile(RemoteFilePath, "readOnly", "openExisting");
	    		if (hfile == null)
	    			throw new Exception("SFTP OpenFile error: " + GetLastFtpErrorText());
	    		if (!sftp.DownloadFile(hfile, LocalFilePath))
	    			throw new Exception("SFTP DownloadFile error: " + GetLastFtpErrorText());
	    		if (!sftp.CloseHandle(hfile))
	    			throw new Exception("SFTP CloseHandle error: " + GetLastFtpErrorText());
	        } else {     	
		    	if (!ftp.GetFile(RemoteFilePath, LocalFilePath))
		    		throw new Exception("FTP GetFile error: " + GetLastFtpErrorText());
	        }
        }
    }
    
    public void SetTransferType(int Type) throws Exception {
		if (sftp != null) throw new Exception("SetTransferType not supported for SFTP.");
		PendingAsyncOperation();
    	// 0 selects ASCII and every other value selects binary.
    	if (Type == 0) {
	    	if (!ftp.SetTypeAscii())
	    		throw new Exception("FTP SetTransferType error: " + GetLastFtpErrorText());
    	} else {
	    	if (!ftp.SetTypeBinary())
	    		throw new Exception("FTP SetTransferType error: " + GetLastFtpErrorText());
    	}
    }
    
    public void DeleteRemoteFile(String Filename) throws Exception {
        PendingAsyncOperation();
        if (sftp != null) {
        	if (!sftp.RemoveFile(Filename))
        		throw new Exception("SFTP RemoveFile error: " + GetLastFtpErrorText());
        } else {
	    	if (!ftp.DeleteRemoteFile(Filename))
	    		throw new Exception("FTP DeleteRemoteFile error: " + GetLastFtpErrorText());
        }
    }
   
    public void ChangeRemoteDir(String RemoteDir) throws Exception {
        PendingAsyncOperation();
        if (sftp != null) {
        	// Reads the whole directory into the snapshot and then closes the handle; FTP instead
        	// changes the server's working directory.
        	String hdir = sftp.openDir(RemoteDir);
    		if (hdir == null)
    			throw new Exception("SFTP OpenDir error: " + GetLastFtpErrorText());
    		sftpCurrDir = sftp.ReadDir(hdir);
    		if (sftpCurrDir == null)
    			throw new Exception("SFTP ReadDir error: " + GetLastFtpErrorText());
    		if (!sftp.CloseHandle(hdir))
    			throw new Exception("SFTP CloseHandle error: " + GetLastFtpErrorText());
        } else {
            if (!ftp.ChangeRemoteDir(RemoteDir))
                throw new Exception("FTP ChangeRemoteDir error: " + GetLastFtpErrorText());
        }
    }
    
    public String SendCommand(String Cmd) throws Exception {
		if (sftp != null) throw new Exception("SendCommand not supported for SFTP.");
		PendingAsyncOperation();
		com.chilkatsoft.CkString f = new com.chilkatsoft.CkString();
	    // The boolean result is not checked; the reply text is returned as it stands.
	    ftp.SendCommand(Cmd, f);
		return f.getString();
    }

    public void CreateRemoteDir(String Dirname) throws Exception {
        PendingAsyncOperation();
	    if (sftp != null) {
    		if (!sftp.CreateDir(Dirname))
    			throw new Exception("SFTP CreateDir error: " + GetLastFtpErrorText());
	    } else {
		    if (!ftp.CreateRemoteDir(Dirname))
		    	throw new Exception("FTP CreateRemoteDir error: " + GetLastFtpErrorText());
	    }
    }
    
    public void RemoveRemoteDir(String Dirname) throws Exception {
        PendingAsyncOperation();
	    if (sftp != null) {
    		if (!sftp.RemoveDir(Dirname))
    			throw new Exception("SFTP RemoveDir error: " + GetLastFtpErrorText());
	    } else {
	    	if (!ftp.RemoveRemoteDir(Dirname))
	    		throw new Exception("FTP RemoveRemoteDir error: " + GetLastFtpErrorText());
	    }
    }
    
    // SSH extensions
    
    public boolean UseSSH() {
    	return sftp != null;
    }
    
    public void set_UseSSH(boolean use) throws Exception {
        // Switching is refused while connected; turning SFTP off disconnects and drops the client,
        // which returns the object to FTP mode.
        if (use && sftp == null)  {
            if (IsConnected())
            	throw new Exception("Can't change SFTP mode while connected");
            sftp = new com.chilkatsoft.CkSFtp();
    		sftp.UnlockComponent("CHILKAT_SSH_UNLOCK_CODE");
        } else if (!use && sftp != null) {
            if (IsConnected())
            	throw new Exception("Can't change SFTP mode while connected");
            sftp.Disconnect();
            sftp = null;
        }
    }
 
}

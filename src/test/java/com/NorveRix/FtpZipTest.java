package com.NorveRix;

import static org.junit.Assert.*;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FtpZipTest {
    /**
     * Each test gets a fresh folder, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled on the FTP server's threads as commands arrive and read once the client calls have
     * returned.
     */
    private final ArrayList<String> commands = new ArrayList<>();

    /**
     * Creates the file and its parent folders below the temporary root.
     */
    private File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        TestApp.write(f, text);
        return f;
    }

    private static String read(String path) throws Exception {
        return TestApp.read(new File(path));
    }

    /** An FTP server on 127.0.0.1 for user/pw, serving root and noting the commands; its port. */
    private int ftpServer(File root) throws Exception {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the real port is read from the listener only
        // after the server has started.
        lf.setPort(0);
        Listener listener = lf.createListener();
        sf.addListener("default", listener);
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pw");
        user.setHomeDirectory(root.getPath());
        // WritePermission lets the user create, rename and delete on the server, as the test does.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        sf.getUserManager().save(user);
        // The ftplet returns DEFAULT, so every command goes on as normal after it has been noted.
        sf.setFtplets(Collections.singletonMap("log", new DefaultFtplet() {
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                commands.add(request.getCommand());
                return FtpletResult.DEFAULT;
            }
        }));
        FtpServer server = sf.createServer();
        server.start();
        return listener.getPort();
    }

    @Test
    public void ftpListsTransfersAndManagesFolders() throws Exception {
        File root = tmp.newFolder("server");
        IDFTP ftp = new IDFTP();
        int port = ftpServer(root);
        try {
            ftp.Connect("127.0.0.1", "user", "bad", 5, port);
            fail();
        } catch (Exception e) {
            // A wrong password gets FTP reply 530, which must appear in the exception message.
            assertTrue(e.getMessage(), e.getMessage().contains("530"));
        }
        ftp.Connect("127.0.0.1", "user", "pw", 5, port);
        // With passive mode off, data connections are set up by PORT; the final check confirms
        // that PORT was sent and PASV never was.
        ftp.set_PassiveMode(false);
        ftp.CreateRemoteDir("docs");
        ftp.PutFile(file("a.txt", "hello").getPath(), "a.txt", false);
        assertEquals(2, ftp.GetNumFiles());
        // The listing order is not fixed, so the test finds the index of a.txt and takes the other
        // of the two entries as the folder.
        int a = ftp.GetFileName(0).equals("a.txt") ? 0 : 1;
        assertEquals("docs", ftp.GetFileName(1 - a));
        assertTrue(ftp.GetIsDirectory(1 - a));
        assertFalse(ftp.GetIsDirectory(a));
        // "hello" is 5 bytes.
        assertEquals(5, ftp.GetFileSize(a));
        // The file's date must lie within 120000 ms, two minutes, of now.
        assertTrue(Math.abs(ftp.GetFileDateTime(a).getTime() - new Date().getTime()) < 120000);
        ftp.RenameRemoteFile("a.txt", "docs/b.txt");
        ftp.ChangeRemoteDir("docs");
        // GetFileName must reflect the docs folder right after ChangeRemoteDir, where the renamed
        // file now sits.
        assertEquals("b.txt", ftp.GetFileName(0));
        ftp.GetFile("b.txt", tmp.getRoot() + "/got.txt", false);
        assertEquals("hello", read(tmp.getRoot() + "/got.txt"));
        try {
            // A refused download must leave the existing local file untouched.
            ftp.GetFile("none.txt", tmp.getRoot() + "/got.txt", false);
            fail();
        } catch (Exception refused) {
            assertEquals("hello", read(tmp.getRoot() + "/got.txt"));
        }
        assertTrue(ftp.SendCommand("NOOP").startsWith("200"));
        ftp.DeleteRemoteFile("b.txt");
        ftp.ChangeRemoteDir("..");
        ftp.RemoveRemoteDir("docs");
        // After the delete and the folder removal, the server root must be empty.
        assertEquals(0, root.list().length);
        assertTrue(commands.contains("PORT") && !commands.contains("PASV"));
        ftp.Disconnect();
        assertFalse(ftp.IsConnected());
    }

    @Test
    public void asyncFtpGetTellsThePage() throws Exception {
        file("server/r.txt", "remote");
        AppActivity app = TestApp.launch();
        IDFTP ftp = new IDFTP();
        ftp.Connect("127.0.0.1", "user", "pw", 5, ftpServer(new File(tmp.getRoot(), "server")));
        // The true flag makes the transfer asynchronous, so the result is awaited through the page
        // script.
        ftp.GetFile("r.txt", app.viewController.mainSvc.Path + "Data/r.txt", true);
        // Polls up to 500 times at 10 ms, about five seconds.
        for (int i = 0; i < 500 && TestApp.lastJs(app.viewController.mainSvc.WebUI) == null; i++)
            Thread.sleep(10);
        // The last argument, 6, is the byte length of "remote".
        assertEquals("new IDEvent(\"IWFiles\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"GET\", \"r.txt\", \"\", \"r.txt\", null, null, 6);",
                TestApp.lastJs(app.viewController.mainSvc.WebUI));
        assertEquals("remote", TestApp.read(TestApp.dir("Data/r.txt")));
    }

    @Test
    public void sftpWithPasswordOrKey() throws Exception {
        JSch jsch = new JSch();
        // A 256-bit ECDSA pair from JSch: the private half goes to a file for IDFTP, and the
        // public half is turned into a PublicKey that the server compares against.
        KeyPair kp = KeyPair.genKeyPair(jsch, KeyPair.ECDSA, 256);
        ByteArrayOutputStream priv = new ByteArrayOutputStream();
        kp.writePrivateKey(priv);
        File keyFile = file("id_ecdsa", priv.toString("UTF-8"));
        PublicKey clientKey = new ByteArrayBuffer(kp.getPublicKeyBlob()).getRawPublicKey();
        File root = tmp.newFolder("sftp");
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Password login accepts only user and pw, and key login accepts only the generated key,
        // so the later connect with an empty password can succeed only by key.
        sshd.setPasswordAuthenticator((u, p, s) -> "user".equals(u) && "pw".equals(p));
        sshd.setPublickeyAuthenticator((u, k, s) -> "user".equals(u) && k.equals(clientKey));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // The SFTP session is rooted at root, so "/up.txt" maps to root/up.txt.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        try {
            IDFTP sftp = new IDFTP();
            sftp.set_UseSSH(true);
            try {
                sftp.Connect("127.0.0.1", "user", "bad", 5, sshd.getPort());
                fail();
            } catch (Exception e) {
                // A refused password must raise a message that starts "AuthenticatePw error: " and
                // contains the SSH library's "Auth fail".
                assertTrue(e.getMessage(), e.getMessage().startsWith("AuthenticatePw error: ") && e.getMessage().contains("Auth fail"));
            }
            sftp.Connect("127.0.0.1", "user", "pw", 5, sshd.getPort());
            sftp.PutFile(file("up.txt", "via sftp").getPath(), "/up.txt", false);
            assertEquals("via sftp", TestApp.read(new File(root, "up.txt")));
            sftp.Disconnect();

            sftp.sshKey = keyFile.getPath();
            // sshKey is set and the password is empty, so this login goes through the key.
            sftp.Connect("127.0.0.1", "user", "", 5, sshd.getPort());
            sftp.CreateRemoteDir("/sub");
            sftp.ChangeRemoteDir("/");
            assertEquals(2, sftp.GetNumFiles());
            int f = sftp.GetFileName(0).equals("up.txt") ? 0 : 1;
            assertFalse(sftp.GetIsDirectory(f));
            assertTrue(sftp.GetIsDirectory(1 - f));
            // "via sftp" is 8 bytes.
            assertEquals(8, sftp.GetFileSize(f));
            sftp.GetFile("/up.txt", tmp.getRoot() + "/down.txt", false);
            assertEquals("via sftp", read(tmp.getRoot() + "/down.txt"));
            sftp.Disconnect();
        } finally {
            // Runs in finally so that a failed assertion still stops the server; true stops it at
            // once.
            sshd.stop(true);
        }
    }

    @Test
    public void zipAndUnzipFilesAndFoldersWithAndWithoutPassword() throws Exception {
        File one = file("in/one.txt", "1");
        file("in/dir/two.txt", "2");
        file("in/dir/deep/three.txt", "3");
        File readme = file("in.2/README", "r");
        // A single file zips beside itself with its extension replaced, so one.txt becomes
        // one.zip.
        assertEquals(tmp.getRoot() + "/in/one.zip", IDZip.Zip(one.getPath()));
        // A name without an extension gets .zip appended, and the dot in the folder name in.2 is
        // not taken as an extension.
        assertEquals(readme + ".zip", IDZip.Zip(readme.getPath()));
        String dirZip = IDZip.Zip(tmp.getRoot() + "/in/dir");
        // The listed items keep paths relative to their common parent, as the in/one.txt,
        // in/dir/two.txt and in.2/README checks below show.
        String files = IDZip.ZipFiles(new String[] { one.getPath(), tmp.getRoot() + "/in/dir", readme.getPath() }, tmp.getRoot() + "/all.zip");
        IDZip.Unzip(tmp.getRoot() + "/in/one.zip", tmp.getRoot() + "/out1/");
        assertEquals("1", read(tmp.getRoot() + "/out1/one.txt"));
        IDZip.Unzip(dirZip, tmp.getRoot() + "/out2/");
        // A folder's zip holds paths relative to that folder, so deep/three.txt unpacks directly
        // under out2.
        assertEquals("3", read(tmp.getRoot() + "/out2/deep/three.txt"));
        IDZip.Unzip(files, tmp.getRoot() + "/out3/");
        assertEquals("1", read(tmp.getRoot() + "/out3/in/one.txt"));
        assertEquals("2", read(tmp.getRoot() + "/out3/in/dir/two.txt"));
        assertEquals("r", read(tmp.getRoot() + "/out3/in.2/README"));

        String locked = IDZip.Zip(one.getPath(), tmp.getRoot() + "/locked.zip", "secret");
        try {
            // Unzipping with the wrong password must throw.
            IDZip.Unzip(locked, tmp.getRoot() + "/out4/", "wrong");
            fail();
        } catch (Exception wrongPassword) {
        }
        IDZip.Unzip(locked, tmp.getRoot() + "/out5/", "secret");
        assertEquals("1", read(tmp.getRoot() + "/out5/one.txt"));
    }
}

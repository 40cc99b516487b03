// Stand-in for the receiver device (a TV/board running the receiving side): document open over FTP.
package receiver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * FILE_ANNOUNCE, FILE_SETUP (answers with the FTP port, user, password and upload folder) and FILE_PLAY (logs the
 * path it is told to open and whether the file is there). The FTP server (Apache FtpServer) runs on loopback on
 * the port of the system property receiver.ftpPort (0 = any free port), its root the folder of receiver.ftpRoot
 * (default: a new temporary folder).
 */
public final class FileHandlers {
    public static final String USER = "cast";
    public static final String PASSWORD = "cast";
    /** The phone keeps currentdirectory from its last folder token on: this folder, relative to the FTP root. */
    static final String UPLOAD_DIR = "Airgo/up";

    public final File root;
    public final int port;
    private final FtpServer server;

    private FileHandlers(Receiver r, File root, int port) throws FtpException {
        this.root = root;
        new File(root, UPLOAD_DIR).getParentFile().mkdirs();
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        org.apache.ftpserver.ftplet.UserManager manager = users.createUserManager();
        manager.save(user);
        factory.setUserManager(manager);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        Map<String, Ftplet> ftplets = new HashMap<>();
        ftplets.put("log", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
                r.log("FTP upload done: " + request.getArgument());
                return super.onUploadEnd(session, request);
            }

            @Override
            public FtpletResult onDeleteEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
                r.log("FTP delete: " + request.getArgument());
                return super.onDeleteEnd(session, request);
            }
        });
        factory.setFtplets(ftplets);
        server = factory.createServer();
        server.start();
        this.port = factory.getListener("default").getPort();
        r.log("FTP on 127.0.0.1:" + this.port + ", root " + root);
    }

    static FileHandlers register(Receiver r) throws IOException {
        String rootDir = System.getProperty("receiver.ftpRoot");
        File root = rootDir != null ? new File(rootDir) : Files.createTempDirectory("receiver-ftp").toFile();
        FileHandlers files;
        try {
            files = new FileHandlers(r, root, Integer.getInteger("receiver.ftpPort", 0));
        } catch (FtpException e) {
            throw new IOException(e);
        }
        r.register("FILE_ANNOUNCE", (q, s) -> {
            r.log("FILE_ANNOUNCE from " + s.model);
            return LrtspReply.ok();
        });
        r.register("FILE_SETUP", (q, s) -> LrtspReply.ok().header("port", files.port).header("username", USER)
                .header("password", PASSWORD).header("currentdirectory", "/" + UPLOAD_DIR));
        r.register("FILE_PLAY", (q, s) -> {
            File file = new File(root, String.valueOf(q.header("path")));
            r.log("FILE_PLAY: " + q.header("path") + " openSelf " + q.header("openSelf")
                    + (file.isFile() ? ", " + file.length() + " bytes there" : ", no such file"));
            return LrtspReply.ok();
        });
        return files;
    }

    public void stop() {
        server.stop();
    }
}

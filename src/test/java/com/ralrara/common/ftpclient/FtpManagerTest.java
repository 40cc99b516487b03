package com.ralrara.common.ftpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrara.common.ftpclient.manager.FtpConfig;
import com.ralrara.common.ftpclient.manager.FtpManager;
import com.ralrara.common.ftpclient.manager.FtpManagerHolder;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import receiver.FileHandlers;
import receiver.Receiver;

/** The FTP client against the receiver stand-in's FTP server on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class FtpManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Receiver receiver;
    private FtpManager ftp;

    @Before
    public void setUp() throws Exception {
        // start() returns the receiver itself; its file server's port and root are used below.
        receiver = new Receiver("test", 0, 0, 0).start();
        // The manager is a shared singleton, so each test sets its config afresh.
        ftp = ((FtpManagerHolder) FtpManagerHolder.getInstance()).getManager();
        ftp.setConfig(new FtpConfig("127.0.0.1", FileHandlers.USER, FileHandlers.PASSWORD, receiver.files.port));
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s; on timeout it returns null instead of failing,
        // so the caller's assert reports the miss.
        for (int i = 0; i < 1000 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ref.get();
    }

    /** Result of a transfer: "ok code message" or "fail code message". */
    static FtpTransferListener listener(AtomicReference<String> result, long[] progress) {
        return new FtpTransferListener() {
            @Override
            public void onProgress(long currentSize, long totalSize) {
                // Only the latest byte count is kept; after a complete upload it equals the file
                // size.
                progress[0] = currentSize;
            }

            @Override
            public void onSuccess(int code, String message) {
                result.set("ok " + code + " " + message);
            }

            @Override
            public void onFailure(int code, String message) {
                result.set("fail " + code + " " + message);
            }
        };
    }

    private FtpResult exists(String path) throws InterruptedException {
        AtomicReference<FtpResult> r = new AtomicReference<>();
        // The result callback stores the FtpResult for await to pick up.
        ftp.checkExists(path, 1500, r::set);
        return await(r);
    }

    @Test
    public void uploadExistsDelete() throws Exception {
        byte[] data = new byte[300_000];
        // A seeded Random gives the same 300_000 bytes on every run.
        new Random(1).nextBytes(data);
        File local = tmp.newFile("report.pdf");
        Files.write(local.toPath(), data);

        AtomicReference<String> upload = new AtomicReference<>();
        long[] progress = {0};
        ftp.uploadFile(local, "Airgo/up", listener(upload, progress));
        // On success the message is the remote path: the folder plus the local file's name.
        assertEquals("ok 0 Airgo/up/report.pdf", await(upload));
        assertEquals(data.length, progress[0]);
        // The server's root folder holds uploads as plain files, so the upload can be checked byte
        // for byte.
        File remote = new File(receiver.files.root, "Airgo/up/report.pdf");
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));

        FtpResult found = exists("Airgo/up/report.pdf");
        // A present file gives 200 and its size; a missing one gives -404.
        assertEquals(200, found.getCode());
        assertEquals(data.length, found.getSize());

        AtomicReference<String> delete = new AtomicReference<>();
        ftp.deleteFile("Airgo/up/report.pdf", listener(delete, progress));
        assertEquals("ok 0 delete succeed", await(delete));
        assertFalse(remote.exists());
        assertEquals(-404, exists("Airgo/up/report.pdf").getCode());

        // A delete the server refuses is a failure with its reply code.
        delete.set(null);
        ftp.deleteFile("Airgo/up/report.pdf", listener(delete, progress));
        // The second delete finds no file; the server refuses it, and its reply 450 comes back
        // negated.
        assertEquals("fail -450 delete refused", await(delete));

        // A cancel still reaches the upload's listener as failure -1, whatever its delete gives.
        upload.set(null);
        ftp.cancelUpload();
        assertEquals("fail -1 delete refused", await(upload));
    }

    @Test
    public void errorCodes() throws Exception {
        File local = tmp.newFile("sheet.xlsx");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        long[] progress = {0};

        // A refused STOR (a folder stands where the file should go) is a failure, not "uploaded".
        assertTrue(new File(receiver.files.root, "Airgo/up/sheet.xlsx").mkdirs());
        AtomicReference<String> refused = new AtomicReference<>();
        ftp.uploadFile(local, "Airgo/up", listener(refused, progress));
        // The result string doubles as the assert message, so a wrong result shows up in the
        // failure.
        assertTrue(await(refused), refused.get().startsWith("fail -5"));

        // With a wrong password, exists reports -403 and upload reports -100 "login failed".
        ftp.setConfig(new FtpConfig("127.0.0.1", FileHandlers.USER, "wrong", receiver.files.port));
        assertEquals(-403, exists("Airgo/up/sheet.xlsx").getCode());
        AtomicReference<String> login = new AtomicReference<>();
        ftp.uploadFile(local, "Airgo/up", listener(login, progress));
        assertEquals("fail -100 login failed", await(login));

        int closed;
        // Opening and closing a socket finds a port that is then free, so connecting there is
        // refused and exists reports -1.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        ftp.setConfig(new FtpConfig("127.0.0.1", FileHandlers.USER, FileHandlers.PASSWORD, closed));
        assertEquals(-1, exists("Airgo/up/sheet.xlsx").getCode());
    }
}

package com.talrarex.client.docs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talrarex.client.R;
import com.talrarex.client.activity.ScreenMainActivity;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.ota.AppUpdateManager;
import com.talrarex.client.ota.CheckUpdateCallback;
import com.talrarex.client.ota.UpdateService;
import com.talrarex.client.ota.bean.JsonBeanList;
import com.talrarex.client.ota.parse.HttpExecutor;
import com.talrarex.client.ota.parse.SystemExecutor;
import com.talrarex.client.ota.utils.UnzipUtil;
import com.talrarex.client.view.xpopup.UpdateTipWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import updateserver.UpdateServer;

/** The update check against the update-server stand-in on loopback, and the rules it keeps entries by. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "retrofit2") // a sandbox of its own: fresh statics for the address and Retrofit
public class UpdateCheckTest {
    /**
     * Shared by all tests, so each test clears entries (and queries where it counts them) before
     * relying on them.
     */
    private static UpdateServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new UpdateServer(0).start();
        // Set before any test runs, so the client reads the local server's address.
        System.setProperty("ota.baseUrl", server.baseUrl());
    }

    /** Retrofit answers on the main thread as on a phone (it tells the phone by the VM name). */
    @Before
    public void retrofitAsOnPhone() throws Exception {
        // The old value is saved so the finally block can put it back.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Loading the class runs its static setup while the VM name reads "Dalvik", so
            // Platform picks phone behaviour. A class is initialised only once, so later calls in
            // the same sandbox change nothing.
            Class.forName("retrofit2.Platform");
        } finally {
            // Restored in finally so the property is never left changed, even if loading throws.
            System.setProperty("java.vm.name", vm);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs one check; returns the kept entry, null for "no update", or throws on checkUpdateFail. */
    private static JsonBeanList.ListBean check() throws Exception {
        // result[1] is false while pending, true on success and the string "fail" on failure. An
        // array lets the anonymous callback write to it.
        Object[] result = {null, false};
        AppUpdateManager.getInstance().checkUpdate(new CheckUpdateCallback() {
            @Override
            public void checkUpdateSuccess(JsonBeanList.ListBean jsonBean) {
                result[0] = jsonBean;
                result[1] = true;
            }

            @Override
            public void checkUpdateFail() {
                result[1] = "fail";
            }
        });
        // Boolean.FALSE.equals stops the loop on either outcome. The 1000 rounds give at least 10
        // s.
        for (int i = 0; i < 1000 && Boolean.FALSE.equals(result[1]); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails on a timeout as well as on "fail", so a failed check surfaces as an
        // AssertionError.
        assertEquals(true, result[1]);
        return (JsonBeanList.ListBean) result[0];
    }

    @Test
    public void keepsFirstFittingNewerEntryThenNothingForEqualVersion() throws Exception {
        String url = "http://127.0.0.1:" + server.port() + "/files/app.apk";
        server.entries.clear();
        // A MAC range no board is in (and a board without wlan0 MAC is outside any range).
        server.entry("9.0.0.0", "3", "1", "00:00:00:00:00:00", "00:00:00:00:00:01", url, "");
        server.entry("9.1.0.0", "7", "1", "0", "0", url, "");
        server.entry("2.10.1.100", "3", "1", "0", "0", url, "");
        // The window later shows this text with "_ " turned into a line break, as the tv_text
        // assertion checks.
        server.entry("2.10.3.0", "3", "3", "0", "0", url, "Fixes_ More");
        server.entry("2.10.2.0", "2", "1", "0", "0", url, "");
        JsonBeanList.ListBean bean = check();
        assertEquals("2.10.3.0", bean.getVersionName());
        assertEquals("3", bean.getUpdateType());
        // Passing the query as the message prints it if the check fails.
        assertTrue(server.queries.get(0), server.queries.get(0).startsWith("modelName=" + new SystemExecutor().getModelName() + "&fileType=3"));

        // Update type 3 is forced: the window the main screen opens has no close icon.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateTipWindow window = new UpdateTipWindow(activity, bean, true);
        // The popup is attached through the XPopup builder before show(), which the window relies
        // on.
        new com.lxj.xpopup.XPopup.Builder(activity).asCustom(window);
        window.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.10.3.0", ((TextView) window.findViewById(R.id.tv_app_version)).getText().toString());
        assertEquals("Fixes\nMore", ((TextView) window.findViewById(R.id.tv_text)).getText().toString());
        assertEquals(View.GONE, window.findViewById(R.id.iv_close).getVisibility());

        server.entries.clear();
        // Same as the installed version, so the check succeeds with no entry and returns null.
        server.entry("2.10.1.200", "3", "1", "0", "0", url, "");
        assertNull(check());
    }

    /**
     * Works like DocumentCastTest's idleUntil but with 1000 rounds, so at least 10 s.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void mainScreenChecksAfterPermissionsThenDownloadsAndInstalls() throws Exception {
        byte[] bytes = new byte[200_000];
        new Random(9).nextBytes(bytes);
        File apk = new File(Files.createTempDirectory("ota").toFile(), "client-2.10.2.0.apk");
        Files.write(apk.toPath(), bytes);
        server.entries.clear();
        server.queries.clear();
        // publish returns the URL the server serves the APK file at.
        server.entry("2.10.2.0", "3", "1", "0", "0", server.publish(apk), "");
        // Grants the permissions the main screen asks for, so its update check can run without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH",
                "android.permission.WAKE_LOCK", "android.permission.CHANGE_NETWORK_STATE",
                "android.permission.CHANGE_WIFI_STATE", "android.permission.CHANGE_WIFI_MULTICAST_STATE",
                "android.permission.MANAGE_EXTERNAL_STORAGE");
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1000 blocks with 500 free and 500 available for the external storage root, so
        // StatFs reads on that path get fixed figures.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        // Clearing the path first lets the wait below detect when the download records a new one.
        SharedPreferencesUtil.putData(AppUpdateManager.SP_APK_PATH, "");

        ScreenMainActivity activity = Robolectric.buildActivity(ScreenMainActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_update_now) != null);
        // Exactly one query shows the main screen checked once.
        assertEquals(1, server.queries.size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2.10.2.0", ((TextView) dialog.findViewById(R.id.tv_app_version)).getText().toString());
        // The first click starts the download; the next two pause it and resume it.
        dialog.findViewById(R.id.btn_update_now).performClick();
        // pause, then resume at once: the download goes on
        dialog.findViewById(R.id.btn_update_now).performClick();
        dialog.findViewById(R.id.btn_update_now).performClick();

        // The package is expected in the external storage root, under the file name from the
        // published URL.
        File stored = new File(Environment.getExternalStorageDirectory(), apk.getName());
        // The stored path is written when the download completes, so a non-empty value marks the
        // end.
        await(() -> !"".equals(SharedPreferencesUtil.getData(AppUpdateManager.SP_APK_PATH, "")));
        assertEquals(stored.getAbsolutePath(), SharedPreferencesUtil.getData(AppUpdateManager.SP_APK_PATH, ""));
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(stored.toPath())));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Install goes through a content Uri from the app's FileProvider authority with read
        // access granted, not a file Uri.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.talrarex.client.fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void serviceOpensNoWindowWithoutANewVersion() {
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        SharedPreferencesUtil.putData(AppUpdateManager.SP_NEW_VERSION, "2.10.2.0");
        // A null entry means no update was found.
        service.checkUpdateSuccess(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // The default passed here differs from "", so reading "" proves the service wrote an empty
        // value rather than leaving the key unset.
        assertEquals("", SharedPreferencesUtil.getData(AppUpdateManager.SP_NEW_VERSION, "2.10.2.0"));
    }

    @Test
    public void unzipReportsABrokenArchive() throws Exception {
        File dir = Files.createTempDirectory("unzip").toFile();
        File zip = new File(dir, "update.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("XbhShare.apk"));
            // A valid archive holding one 3-byte entry.
            out.write(new byte[]{1, 2, 3});
        }
        File dest = new File(dir, "out");
        assertTrue(UnzipUtil.decompressFile(dest.getPath(), zip.getPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dest, "XbhShare.apk").toPath()));
        // a download cut short
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 20));
        assertFalse(UnzipUtil.decompressFile(dest.getPath(), zip.getPath()));
    }

    @Test
    public void versionCompare() {
        assertTrue(HttpExecutor.foundNewVersion("2.10.1.201"));
        // A leading "v" is tolerated: v2.11 is newer than 2.10.1.200.
        assertTrue(HttpExecutor.foundNewVersion("v2.11"));
        assertTrue(HttpExecutor.foundNewVersion("3.0.0.0"));
        assertFalse(HttpExecutor.foundNewVersion("2.10.1.200"));
        assertFalse(HttpExecutor.foundNewVersion("2.9.9.999"));
        // "2.10" is not newer, and the empty string counts as no new version.
        assertFalse(HttpExecutor.foundNewVersion("2.10"));
        assertFalse(HttpExecutor.foundNewVersion(""));
    }

    @Test
    public void storedPackageRemovedOnceCaughtUp() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), new byte[]{1});
        SharedPreferencesUtil.putData(AppUpdateManager.SP_APK_PATH, apk.getAbsolutePath());
        SharedPreferencesUtil.putData(AppUpdateManager.SP_NEW_VERSION, "2.10.2.0");
        AppUpdateManager.getInstance().checkAPKRemove();
        assertTrue(apk.exists());
        SharedPreferencesUtil.putData(AppUpdateManager.SP_NEW_VERSION, "2.10.1.200");
        AppUpdateManager.getInstance().checkAPKRemove();
        assertFalse(apk.exists());
    }
}

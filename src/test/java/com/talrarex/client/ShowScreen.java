package com.talrarex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import com.talrarex.client.activity.MainScreenTest;
import com.talrarex.client.rtsp.RtspService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * "Starts the app the way a user would": resolves the MAIN/LAUNCHER activity from the manifest,
 * starts it in Robolectric, prints what its screen shows and saves a PNG of it.
 *
 * Not matched by surefire's default includes (*Test), so it runs only when asked:
 *   mvn -q test -Dtest=ShowScreen                         (screen of the launcher activity)
 *   mvn -q test -Dtest=ShowScreen -Dtype=et_share_code=127.0.0.1 -Dclick=btn_connect
 *                                  (type into view ids, then click view ids; after each click the app runs for
 *                                   -Dwait=ms, default 3000, then the step is shown)
 *   mvn -q test -Dtest=ShowScreen -Dactivity=com.talrarex.client.activity.SettingActivity   (another screen)
 *   mvn -q test -Dtest=ShowScreen -Dqualifiers=w411dp-h891dp-xxhdpi   (another device size)
 * PNGs go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainScreenTest.RealSleepSystemClock.class)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        String qualifiers = System.getProperty("qualifiers", "");   // e.g. w411dp-h891dp-xxhdpi
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        String name = System.getProperty("activity", launch.getComponent().getClassName());
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        ShadowEnvironment.addExternalDir("sdcard");   // a phone has shared storage
        // Robolectric creates no service on bindService: the two services the app binds are created here.
        for (Class<? extends Service> bound : List.of(RtspService.class, AndroidUpnpServiceImpl.class)) {
            Service service = Robolectric.buildService(bound).create().get();
            shadowOf((Application) ctx).setComponentNameAndServiceForBindServiceForIntent(new Intent(ctx, bound),
                    new ComponentName(ctx, bound), service.onBind(new Intent(ctx, bound)));
        }
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int step = 0;
        show(activity, step++);
        for (String typed : System.getProperty("type", "").split(",")) {
            if (typed.isEmpty()) continue;
            String[] idText = typed.split("=", 2);
            System.out.println(">>> type \"" + idText[1] + "\" into #" + idText[0]);
            ((TextView) find(activity, idText[0])).setText(idText[1]);
        }
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) continue;
            System.out.println(">>> click #" + id);
            find(activity, id).performClick();
            // the links run on their own threads: let them answer (-Dwait=ms, default 3000)
            for (long end = System.currentTimeMillis() + Long.getLong("wait", 3000); System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            show(activity, step++);
        }
    }

    private static View find(Activity activity, String id) {
        View v = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        if (v == null) throw new IllegalArgumentException("no view with id " + id);
        return v;
    }

    private static void show(Activity activity, int step) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " title=\"" + activity.getTitle()
                + "\" screen " + root.getWidth() + "x" + root.getHeight());
        dump(root, "");
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, activity.getClass().getSimpleName() + "-" + step + ".png");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== saved " + png.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                line.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) line.append(" \"").append(((TextView) v).getText()).append('"');
        line.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}

package com.talrarex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.talrarex.client.activity.MainScreenTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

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
@Config(shadows = {MainScreenTest.RealSleepSystemClock.class, ShowScreen.CreateOnBind.class})
public class ShowScreen {
    /**
     * As on a phone, a service the app binds is created on the main thread after the first bindService returns
     * (Robolectric creates none), then the connection is called.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class CreateOnBind extends ShadowContextImpl {
        private static final Set<String> created = new HashSet<>();

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (created.add(intent.getComponent().getClassName())) {
                    try {
                        Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                                .asSubclass(Service.class), intent).create().get();
                        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                                intent, intent.getComponent(), service.onBind(intent));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                super.bindService(intent, connection, flags);
            });
            return true;
        }
    }

    @Test
    public void show() throws Exception {
        // Retrofit answers on the main thread as on a phone: it tells a phone by the VM name
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform");
        System.setProperty("java.vm.name", vm);
        String qualifiers = System.getProperty("qualifiers", "");   // e.g. w411dp-h891dp-xxhdpi
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        String name = System.getProperty("activity", launch.getComponent().getClassName());
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        ShadowEnvironment.addExternalDir("sdcard");   // a phone has shared storage, mounted, half of it free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        // the user allows what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();   // the back stack, top first
        screens.push(Robolectric.buildActivity(cls, launch).setup());
        settle(screens);
        int step = 0;
        show(screens.peek().get(), step++);
        for (String typed : System.getProperty("type", "").split(",")) {
            if (typed.isEmpty()) continue;
            String[] idText = typed.split("=", 2);
            System.out.println(">>> type \"" + idText[1] + "\" into #" + idText[0]);
            ((TextView) find(screens.peek().get(), idText[0])).setText(idText[1]);
        }
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) continue;
            System.out.println(">>> click #" + id);
            find(screens.peek().get(), id).performClick();
            settle(screens);
            show(screens.peek().get(), step++);
        }
    }

    /**
     * The links run on their own threads: lets them answer (-Dwait=ms, default 3000). As Android does, an activity
     * of the app that is started comes on top, and a finished one leaves the stack.
     */
    private static void settle(Deque<ActivityController<? extends Activity>> screens) throws Exception {
        for (long end = System.currentTimeMillis() + Long.getLong("wait", 3000); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (Intent next; (next = shadowOf(screens.peek().get()).getNextStartedActivity()) != null; ) {
                System.out.println(">>> started " + next + " " + next.getExtras());
                Activity top = screens.peek().get();
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(top.getPackageName())) {
                    continue;   // another app's screen
                }
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                boolean singleTask = top.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode
                        == ActivityInfo.LAUNCH_SINGLE_TASK;
                ActivityController<? extends Activity> single = screens.stream()
                        .filter(c -> singleTask && c.get().getClass() == cls).findFirst().orElse(null);
                if (single == null) {
                    screens.peek().pause().stop();
                    screens.push(Robolectric.buildActivity(cls, next).setup());
                } else if (screens.peek() == single) {
                    single.pause().newIntent(next).resume();
                } else {   // a singleTask activity takes the intent on top of its task
                    screens.pop().pause().stop().destroy();
                    while (screens.peek() != single) screens.pop().destroy();
                    single.restart().newIntent(next).resume();
                }
            }
            while (screens.size() > 1 && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
            }
        }
    }

    private static View find(Activity activity, String id) {
        int viewId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        View v = activity.findViewById(viewId);
        for (Dialog dialog : dialogs(activity)) {   // the newest one is on top
            if (dialog.findViewById(viewId) != null) v = dialog.findViewById(viewId);
        }
        if (v == null) throw new IllegalArgumentException("no view with id " + id);
        return v;
    }

    /** The activity's dialogs that show, oldest first. */
    private static List<Dialog> dialogs(Activity activity) {
        List<Dialog> showing = new ArrayList<>(ShadowDialog.getShownDialogs());
        showing.removeIf(d -> {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            return !d.isShowing() || c != activity;
        });
        return showing;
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
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : dialogs(activity)) {
            View top = dialog.getWindow().getDecorView();
            System.out.println("=== dialog over it:");
            dump(top, "");
            canvas.save();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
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

/*
 * Reports whether the app's notifications are enabled. A false from NotificationManagerCompat is
 * final, and a true is checked again through hidden system APIs reached by reflection. Below
 * Android 8.0 it asks AppOpsManager for the OP_POST_NOTIFICATION mode; from 8.0 on it asks the
 * notification service's areNotificationsEnabledForPackage with the app's package and uid. The two
 * paths handle a reflection failure differently: the older path falls through to false, the newer
 * one returns true.
 */
package com.talrarex.client.notification;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationPermissionHelper {

    /**
     * 判断应用的通知是否已开启
     * @param context
     * @return: boolean
     */
    public static boolean isNotificationEnabled(Context context) {

        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        // Android 8.0 以下通过 AppOpsManager 反射检查
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class appOpsClass = null;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                        String.class);
                // The field is static, so the argument given to get is ignored and the op code is
                // read from the class.
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                int value = (int) opPostNotificationValue.get(Integer.class);
                // Enabled only when the mode equals MODE_ALLOWED; any other mode gives false.
                return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
            }
        } else {
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            try {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // getService is not public, so setAccessible must be called before invoking it,
                // and likewise for the service method below.
                Method getService = mNotificationManager.getClass().getDeclaredMethod("getService");
                getService.setAccessible(true);
                Object gService = getService.invoke(mNotificationManager);
                Method areNotificationsEnabledForPackage = gService.getClass()
                        .getDeclaredMethod("areNotificationsEnabledForPackage", new Class[]{String.class, Integer.TYPE});
                areNotificationsEnabledForPackage.setAccessible(true);
                return (boolean) areNotificationsEnabledForPackage.invoke(gService, pkg, uid);
            } catch (Exception e) {
                // Here a failed reflective lookup counts as enabled, which leaves the earlier
                // NotificationManagerCompat result to decide.
                return true;
            }
        }
        // Reached only when the reflection on the pre-8.0 path throws.
        return false;
    }
}

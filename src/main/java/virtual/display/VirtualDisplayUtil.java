/*
 * Mirrors the default display onto a given Surface through SurfaceControl static methods that are
 * reached by reflection. createMirrorDisplay creates a display token, then configureDisplay sets
 * the token's surface, projection and layer stack in one transaction. destroyDisplay releases such
 * a token.
 */
package virtual.display;

import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceControl;

public class VirtualDisplayUtil  {
    private static IBinder createDisplay(String name)
    {
        int sdk =   Build.VERSION.SDK_INT;

        // secure below R, and on R itself unless the codename is "S"
        boolean secure = (  (sdk < Build.VERSION_CODES.R)  ||   ((sdk == Build.VERSION_CODES.R) && (!"S".equals(Build.VERSION.CODENAME)))   );

        Log.d("VirtualDisplayUtil" , "createDisplay: secure = " + secure + ", SDK_INT = " + Build.VERSION.SDK_INT + ", CODENAME = " + Build.VERSION.CODENAME);

        // Returns the IBinder token that the later setters and destroyDisplay take.
        return (IBinder) hidden("createDisplay", new Class<?>[]{String.class, boolean.class}, name, secure);
    }

    public static void destroyDisplay(IBinder binder){
        // A null token is ignored rather than passed on.
        if(binder!=null) {
            hidden("destroyDisplay", new Class<?>[]{IBinder.class}, binder);
        }
    }


    /**
     * 创建镜像屏幕，主屏输出到虚拟屏/新屏
     */
    public static android.os.IBinder  createMirrorDisplay(String name, int screenWidth, int screenHeight, Surface surface )
    {
        android.os.IBinder display = createDisplay(name);

        // Reads the default display's logical size and layer stack through internal framework
        // classes.
        android.view.DisplayInfo displayInfo = android.hardware.display.DisplayManagerGlobal.getInstance().getDisplayInfo(android.view.Display.DEFAULT_DISPLAY);
        // 获取主屏的layerstack
        int virtualLayerStack = displayInfo.layerStack;
        // The whole logical screen is the source and is scaled into screenWidth by screenHeight,
        // so 1080x2400 into 540x1200 halves each side.
        android.graphics.Rect inputRect = new android.graphics.Rect(0, 0, displayInfo.logicalWidth, displayInfo.logicalHeight);
        android.graphics.Rect outputRect = new android.graphics.Rect(0, 0, screenWidth, screenHeight);

        // Rotation 0 leaves the projection unrotated.
        configureDisplay(display, surface, 0, inputRect, outputRect, virtualLayerStack);


        return display;
    }

    /**
     * @param inputRect Source rect.
     * @param outputRect Destination rect.
     */
    private static void configureDisplay(IBinder display, Surface surface, int rotation, Rect inputRect, Rect outputRect, int layerStack)
    {
        // The three setters run inside one global transaction, so they apply together at
        // closeTransaction.
        SurfaceControl.openTransaction();
        try
        {

            hidden("setDisplaySurface", new Class<?>[]{IBinder.class, Surface.class}, display, surface);
            hidden("setDisplayProjection", new Class<?>[]{IBinder.class, int.class, Rect.class, Rect.class}, display, rotation, inputRect, outputRect);
            hidden("setDisplayLayerStack", new Class<?>[]{IBinder.class, int.class}, display, layerStack);
        }
        finally
        {
            // The transaction is closed even when a reflective call throws.
            SurfaceControl.closeTransaction();
        }

    }

    /** SurfaceControl's hidden statics are not in the SDK the app builds against: reached by reflection. */
    private static Object hidden(String method, Class<?>[] types, Object... args) {
        try {
            // A null receiver works because the methods are static. InvocationTargetException is a
            // ReflectiveOperationException, so a failure inside the platform method is wrapped as
            // well, carrying the method name.
            return SurfaceControl.class.getMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(method, e);
        }
    }

}

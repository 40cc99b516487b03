/*
 * Copies pictures from a SurfaceTexture onto a codec input surface with OpenGL ES 2 on a dedicated
 * thread. The constructor creates the texture and a frame listener that sets frameAvailable under
 * frameLock and wakes the waiting loop. start spawns render, which builds an EGL context on the
 * codec surface, attaches the texture and loops until running is cleared. stop wakes and joins
 * that thread, then releases both surfaces. fps, paused and running are volatile and re-read on
 * every pass, so setFrameRate, pause and resume take effect on the next pass without a restart.
 */
package media.screencast.sdk.encode.video.surface;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.jaldeza.codec.encode.screen.encoder.Encoder;

import media.screencast.sdk.encode.video.MediaEncoder;
import virtual.display.CodecLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * EGL relay between the virtual display and the codec's input surface: the display draws into a
 * SurfaceTexture (getSurface), a render thread copies each picture onto the codec surface.
 * VFR draws only when a picture arrives; MFR draws at most fps times a second and repeats the last
 * picture when the screen is idle; CFR draws fps times a second. Nothing is drawn while paused.
 */
public class SurfaceEncoderCore {
    private static final String TAG = "SurfaceEncoderCore";
    /**
     * The vertex shader passes the position through and multiplies the texture coordinate by m,
     * the SurfaceTexture transform, so the incoming buffer's crop and orientation are applied per
     * vertex.
     */
    private static final String VERTEX = "attribute vec4 p;attribute vec4 t;uniform mat4 m;varying vec2 v;"
            + "void main(){gl_Position=p;v=(m*t).xy;}";
    /**
     * The fragment shader samples the external OES texture that the SurfaceTexture is attached to.
     * The extension directive needs its own newline because a preprocessor line must end before
     * other code.
     */
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;varying vec2 v;uniform samplerExternalOES s;"
            + "void main(){gl_FragColor=texture2D(s,v);}";
    /**
     * Four vertices of x, y, s, t each, pairing the corners of clip space (-1..1) with texture
     * corners (0..1). Drawn as a triangle strip, they cover the whole viewport; 16 bytes per
     * vertex is the stride used in render.
     */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    private final Surface codecSurface;
    private final int width;
    private final int height;
    private volatile int fps;
    private final Encoder.Type type;
    private final SurfaceTexture surfaceTexture;
    private final Surface inputSurface;
    private final Object frameLock = new Object();
    /**
     * Guarded by frameLock; set by the texture's listener and cleared by render when it takes the
     * frame.
     */
    private boolean frameAvailable;
    private volatile boolean running;
    private volatile boolean paused;
    private Thread renderThread;

    public SurfaceEncoderCore(Surface codecInput, int width, int height, int fps, Encoder.Type type) {
        this.codecSurface = codecInput;
        this.width = width;
        this.height = height;
        // Zero or negative fps falls back to 30, so 1000L / fps in render never divides by zero.
        this.fps = fps > 0 ? fps : 30;
        this.type = type;
        // Created detached from any GL context; render attaches it on its own thread, where
        // updateTexImage must run.
        surfaceTexture = new SurfaceTexture(false);
        // The buffers the display draws into are sized to the encode size, matching the viewport
        // set in render.
        surfaceTexture.setDefaultBufferSize(width, height);
        // Runs on a thread other than render's, so it only raises the flag and wakes the loop and
        // never touches GL.
        surfaceTexture.setOnFrameAvailableListener(st -> {
            synchronized (frameLock) {
                frameAvailable = true;
                frameLock.notifyAll();
            }
        });
        inputSurface = new Surface(surfaceTexture);
    }

    public void setOutputListener(MediaEncoder.EncodedFrameListener listener) {
    }

    public Surface getSurface() {
        return inputSurface;
    }

    public void setFrameRate(int fps) {
        this.fps = fps > 0 ? fps : 30;
    }

    public void setMode(int mode) {
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Synchronized with stop, so a start racing a stop cannot create two render threads; a second
     * start while running does nothing.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        renderThread = new Thread(this::render, TAG);
        renderThread.start();
    }

    public synchronized void stop() {
        // running is cleared before the notify, so the woken loop sees it and exits instead of
        // waiting again.
        running = false;
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
        if (renderThread != null) {
            try {
                // Waits at most one second for the render thread to tear down EGL before the
                // surfaces are released.
                renderThread.join(1000);
            } catch (InterruptedException ignored) {
            }
            renderThread = null;
        }
        inputSurface.release();
        surfaceTexture.release();
    }

    private void render() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Major and minor version are written to slots 0 and 1 of the same array.
        EGL14.eglInitialize(display, version, 0, version, 1);
        // EGL_RECORDABLE_ANDROID asks for a config whose window surface can feed a MediaCodec
        // input surface; only the first matching config is taken.
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0);
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], codecSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Binds the texture name just created to the SurfaceTexture. This must happen with the
        // context current and before the first updateTexImage.
        surfaceTexture.attachToGLContext(tex[0]);
        // Built once the context is current, since GL objects belong to the context that is
        // current when they are created.
        int program = program();
        // A direct, native-order buffer lets GL read the floats in place; each float takes 4
        // bytes.
        FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        float[] matrix = new float[16];
        // Stays false until the first picture is latched, so an empty texture is never drawn or
        // repeated.
        boolean hasPicture = false;
        CodecLog.info(TAG, "render " + width + "x" + height + " " + type + " " + fps + " fps");
        while (running) {
            // Recomputed on each pass so setFrameRate applies at once; for example, 30 fps gives
            // 33 ms and 60 fps gives 16 ms.
            long interval = 1000L / fps;
            boolean fresh;
            synchronized (frameLock) {
                if (!frameAvailable) {
                    try {
                        // VFR waits with no timeout (wait(0)) until a picture or stop arrives. MFR
                        // and CFR wake after interval even if nothing came, and that idle tick
                        // repeats the last picture.
                        frameLock.wait(type == Encoder.Type.VFR ? 0 : interval);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Reading and clearing under the lock means a picture arriving during the draw
                // below sets the flag again, so the next pass skips the wait.
                fresh = frameAvailable;
                frameAvailable = false;
            }
            // stop also notifies frameLock; this check keeps that wake-up from being taken as a
            // tick and drawing once more.
            if (!running) {
                break;
            }
            if (fresh) {
                // A fresh picture is latched even while paused, so the queue keeps draining and
                // resume starts from the newest picture.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(matrix);
                hasPicture = true;
            }
            // VFR draws only new pictures; MFR/CFR repeat the last one on idle ticks.
            if (paused || !hasPicture || (!fresh && type == Encoder.Type.VFR)) {
                continue;
            }
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(program);
            int positionAttrib = GLES20.glGetAttribLocation(program, "p");
            int texCoordAttrib = GLES20.glGetAttribLocation(program, "t");
            quad.position(0);
            // Offset 0 with stride 16 reads x and y; offset 2 floats reads s and t from the same
            // interleaved buffer.
            GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 16, quad);
            quad.position(2);
            GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(positionAttrib);
            GLES20.glEnableVertexAttribArray(texCoordAttrib);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "m"), 1, false, matrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Stamps each frame with the current monotonic time, so codec timestamps follow real
            // draw times, including repeated pictures.
            EGLExt.eglPresentationTimeANDROID(display, eglSurface, System.nanoTime());
            EGL14.eglSwapBuffers(display, eglSurface);
            if (type == Encoder.Type.MFR && fresh) {
                // MFR: at most fps pictures a second.
                try {
                    // Sleeps only after a fresh picture, so a burst is spaced at least one
                    // interval apart; idle repeats come from the timed wait instead.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // Teardown runs in reverse order of setup, on the thread that owns the context, after any
        // break, including an interrupt.
        surfaceTexture.detachFromGLContext();
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
    }

    private static int program() {
        int vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vs, VERTEX);
        GLES20.glCompileShader(vs);
        int fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fs, FRAGMENT);
        GLES20.glCompileShader(fs);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        return program;
    }
}

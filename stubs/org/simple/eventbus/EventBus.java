// Stand-in for AndroidEventBus's EventBus: register/unregister objects (idempotent); post(event, tag) delivers on the
// main thread, in posting order, to every registered @Subscriber method with that tag whose one parameter fits the event
// (primitive parameters take their boxes).
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus();
    private final Map<Object, List<Method>> subscribers = new IdentityHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Object subscriber) {
        if (subscribers.containsKey(subscriber)) return;
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Subscriber.class) && m.getParameterTypes().length == 1
                        && Modifier.isPublic(m.getModifiers()) && !m.isBridge()) {
                    methods.add(m);
                }
            }
        }
        subscribers.put(subscriber, methods);
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event, String tag) {
        List<Runnable> deliveries = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Object, List<Method>> entry : subscribers.entrySet()) {
                Object target = entry.getKey();
                for (Method m : entry.getValue()) {
                    if (m.getAnnotation(Subscriber.class).tag().equals(tag) && fits(m.getParameterTypes()[0], event)) {
                        deliveries.add(() -> deliver(target, m, event));
                    }
                }
            }
        }
        // Every delivery goes through the main-thread Handler, while the library's subscribers can
        // also choose, through the mode of @Subscriber, to run on the posting thread or in the
        // background.
        for (Runnable r : deliveries) main.post(r);
    }

    private void deliver(Object target, Method m, Object event) {
        synchronized (this) {
            if (!subscribers.containsKey(target)) return;
        }
        try {
            m.setAccessible(true);
            m.invoke(target, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            Log.e("EventBus", "cannot call " + m, e);
        }
    }

    private static boolean fits(Class<?> type, Object event) {
        if (!type.isPrimitive()) return event == null || type.isInstance(event);
        if (event == null) return false;
        Class<?> c = event.getClass();
        return type == int.class && c == Integer.class || type == long.class && c == Long.class
                || type == boolean.class && c == Boolean.class || type == float.class && c == Float.class
                || type == double.class && c == Double.class || type == short.class && c == Short.class
                || type == byte.class && c == Byte.class || type == char.class && c == Character.class;
    }
}

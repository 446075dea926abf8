package com.pridano.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/* The start: Robolectric launches AppActivity as a phone would, with the log on standard output. Given -Dcall=NAME
   and -Dargs=a,b,... it then plays the game script's part: calls that public static method of AppActivity, prints
   what it returns and lets the background tasks and the main looper run until idle. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(AppActivity.class).setup();
        String name = System.getProperty("call");
        if (name == null) {
            return;
        }
        String given = System.getProperty("args", "");
        String[] args = given.isEmpty() ? new String[0] : given.split(",");
        for (Method method : AppActivity.class.getMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.valueOf(args[i]) : args[i];
                }
                System.out.println(name + " returned " + method.invoke(null, values));
                settle();
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /* Waits for the background tasks, then runs what they posted to the main looper. */
    static void settle() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

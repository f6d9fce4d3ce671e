/*
 * Process-wide application object. onCreate starts crash reporting and the Flurry analytics
 * manager, then publishes itself as a static singleton for getSharedApplication and
 * logMemoryStatusStatic. It holds shared image-processing and flash-mode state and logs heap
 * limits and per-heap memory use to logcat. It also defines two uncaught-exception handlers that
 * record a stack trace to a file or an HTTP request, then pass the crash to the previously
 * installed default handler.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PBApplication extends Application {

    /**
     * Set only in onCreate, so it is null until the application has been created.
     */
    private static PBApplication instance;


    public ImageProcessor mImgProc = null;
    private final AtomicBoolean debugMode = new AtomicBoolean();

    /**
     * Created eagerly, so getFlurryManager returns a manager even before onCreate runs.
     */
    private final AtomicReference<FlurryManager> flurryManager = new AtomicReference<FlurryManager>(new FlurryManager());

    public List<CameraFlashAdapter.FlashMode> mSupportedFlashModes = new LinkedList<CameraFlashAdapter.FlashMode>();

    public static PBApplication getSharedApplication() {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        // We initialize the singleton manually here rather than making it a
        // 'normal' singleton.
        instance = this;

        this.debugMode.set(Boolean.FALSE);
        this.getFlurryManager().startFlurry(this, false);

    }

    public FlurryManager getFlurryManager() {
        return flurryManager.get();
    }

    /**
     * Cache for getMemoryClassDesc; null means not yet computed.
     */
    private String savedMemoryClassDesc = null;

    /**
     * Builds the heap-limit label in MiB once and caches it. There is no synchronization, so two
     * threads may both compute it, but they only repeat identical work.
     */
    private String getMemoryClassDesc() {
        if (savedMemoryClassDesc != null) {
            return savedMemoryClassDesc;
        }

        final ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(
                ACTIVITY_SERVICE);

        final int memoryClass = am.getMemoryClass();
        Optional<Integer> largeMemoryClass = Optional.absent();

        // Build.VERSION.SDK is the API level as a string, hence parseInt. getLargeMemoryClass
        // exists only from Honeycomb on.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // The Honeycomb-only call is wrapped in an annotated Callable that is invoked at
                // once on this thread, not asynchronously.
                final Callable<Integer> getLargeMemoryClass = new Callable<Integer>() {

                    /**
                     * Computes a result, or throws an exception if unable to do so.
                     *
                     * @return computed result
                     * @throws Exception if unable to compute a result
                     */
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
                    public Integer call() throws Exception {
                        return am.getLargeMemoryClass();
                    }
                };
                // Any exception leaves largeMemoryClass absent, which only switches the label to
                // the no-large-heap form.
                largeMemoryClass = Optional.of(getLargeMemoryClass.call());
            } catch (Exception e) {
                // Semi-OK
            }
        }

        // Example: memory class 64 and large class 256 give "[heap 64 MiB; large heap 256 MiB] ".
        // The trailing space separates the label from the text logMemoryStatus appends.
        final String memDesc = largeMemoryClass.isPresent() ?
                String.format("[heap %d MiB; large heap %d MiB] ", memoryClass, largeMemoryClass.get())
                :
                String.format("[heap %d MiB; no large heap] ", memoryClass);

        this.savedMemoryClassDesc = memDesc;
        return memDesc;
    }

    /**
     * Logs one line: the cached heap label, then private dirty, PSS and shared dirty figures in kB
     * for the native, Dalvik and other heaps. The figures are joined by spaces within a heap and
     * by " / " between heaps.
     */
    public void logMemoryStatus() {

        final Debug.MemoryInfo dmem = new Debug.MemoryInfo();

        Debug.getMemoryInfo(dmem);

        final String memoryClassDesc = getMemoryClassDesc();

        final String s = memoryClassDesc +
                "native/dalvik/other [privdirty pss shardirty]: " +
                dmem.nativePrivateDirty + " " + dmem.nativePss + " " + dmem.nativeSharedDirty + " / " +
                dmem.dalvikPrivateDirty + " " + dmem.dalvikPss + " " + dmem.dalvikSharedDirty + " / " +
                dmem.otherPrivateDirty + " " + dmem.otherPss + " " + dmem.otherSharedDirty;

        Log.d("PocketBooth", s);

    }

    /**
     * Throws NullPointerException if called before onCreate has set the singleton.
     */
    public static void logMemoryStatusStatic() {
        getSharedApplication().logMemoryStatus();
    }

    /**
     * Writes the crash's stack trace to a fixed file on external storage, then hands the crash on.
     * The previous default handler is captured at construction, so an instance must be built
     * before it is installed.
     */
    protected class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

        Thread.UncaughtExceptionHandler mDefaultUeh;

        public UncaughtExceptionLogger() {
            mDefaultUeh = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                ex.printStackTrace(new PrintStream(new FileOutputStream(
                        "/sdcard/boothcrash.txt")));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            mDefaultUeh.uncaughtException(thread, ex);
        }

    }

    /**
     * Sends the stack trace, prefixed by a "[v2]" line, as a URL-encoded query parameter in a
     * blocking HTTP GET, then forwards the crash to the handler captured at construction.
     */
    protected class UncaughtExceptionHTTPLogger implements Thread.UncaughtExceptionHandler {

        Thread.UncaughtExceptionHandler mDefaultUeh;

        public UncaughtExceptionHTTPLogger() {
            mDefaultUeh = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final PrintStream ps = new PrintStream(baos);
            ex.printStackTrace(ps);
            //string representation of stack trace
            try {

                final String stacktrace = String.format("[v2]\n%s", baos.toString("UTF-8"));

                // URL encoding escapes the newlines and spaces in the trace, so the whole trace
                // fits in one query parameter.
                final String url = "http://crashlog.example/?info=" + URLEncoder.encode(stacktrace, "UTF-8");

                final HttpClient conn = new DefaultHttpClient();
                final HttpGet httpget = new HttpGet(url);
                // Runs synchronously on the crashing thread; the response is ignored.
                conn.execute(httpget);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Also reached after any caught encoding or network failure, so the crash still gets
            // to the previous handler.
            mDefaultUeh.uncaughtException(thread, ex);
        }

    }
}

/*
 * Reports the per-app heap budget in megabytes, which ImageProcessor uses to choose bitmap pixel
 * depth. createMemoryClassAdapter picks an implementation by SDK level. Levels below 5 assume a
 * fixed 16, and later ones ask ActivityManager.getMemoryClass.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public abstract class MemoryClassAdapter {
    public final String mLogTag = "PocketBooth";

    protected Context mCtx;

    public static MemoryClassAdapter createMemoryClassAdapter(Context ctx) {
		// Build.VERSION.SDK is a string, so it is parsed. Example: "4" selects the fixed 16, which
		// is not above 20, so ImageProcessor falls back to RGB_565.
		if (Integer.parseInt(Build.VERSION.SDK) < 5) {
			return new Android1MemoryClass(ctx);
		} else {
			return new Android2MemoryClass(ctx);
		}
    }

    private static class Android1MemoryClass extends MemoryClassAdapter {
	public Android1MemoryClass(Context ctx) {
	    mCtx = ctx;
	}

	@Override
	public int getMemoryClass() {
	    int memoryClass = 16;
	    Log.d(mLogTag, "Pre-Android 2.0 device; assuming memory class " + memoryClass);
	    return memoryClass;
	}
    }

    private static class Android2MemoryClass extends MemoryClassAdapter {
	public Android2MemoryClass(Context ctx) {
	    mCtx = ctx;
	}

	@Override
	public int getMemoryClass() {
	    ActivityManager am = ((ActivityManager)mCtx.getSystemService(Context.ACTIVITY_SERVICE));
	    int memoryClass = am.getMemoryClass();
	    Log.d(mLogTag, "This device is in memory class " + memoryClass);
	    return memoryClass;
	}
    }

    public abstract int getMemoryClass();
}

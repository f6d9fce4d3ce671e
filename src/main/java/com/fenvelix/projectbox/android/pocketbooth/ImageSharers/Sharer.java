package com.fenvelix.projectbox.android.pocketbooth.ImageSharers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.fenvelix.projectbox.android.pocketbooth.R;

import java.util.HashMap;

/**
 * Base class for intent sharing treatments.
 * 
 */
public abstract class Sharer {
	/**
	 * The <code>Context</code> used for the application.
	 */
	protected Context mCtx;
	
	/**
	 * The <code>ResolveInfo</code> of the activity to which the share is sent.
	 */
	protected ResolveInfo mTarget;
	
	/**
	 * The intent that will be used for sharing.
	 */
	protected Intent mIntent;
	
	/**
	 * The tag used for sending log information. Publicly available so it can be
	 * used as well.
	 */
	public static final String mLogTag = "PocketBooth";
	
	/**
	 * Creates a <code>Sharer</code> and initializes the data within.
	 * 
	 * @param ctx the current <code>Context</code>.
	 * @param target the <code>ResolveInfo</code> of the application that is to get the request.
	 * @param intent the <code>Intent</code> to broadcast.
	 */
	public Sharer(Context ctx, ResolveInfo target, Intent intent) {
		mCtx = ctx;
		mTarget = target;
		mIntent = intent;
	}

	/**
	 * Logs the sharing to the flurry event.
	 * 
	 * @param res the current <code>Resources</code> object.
	 * @param packageName the package that received the share intent.
	 * @param packageVersion the version of the package that received the share intent.
	 * @param packageVersionCode the version code of the package that received the share intent.
	 */
	protected static void flurryLogShare(Resources res, 
			String packageName, 
			String packageVersion, 
			int packageVersionCode) {
		// One parameter per event, keyed by a resource string.
		HashMap<String, String> params = new HashMap<String, String>();
		// e.g. "com.example.app 1.2 (7)"; after a failed lookup it reads "com.example.app ? (-1)".
		String shareWith = String.format("%s %s (%d)", packageName, packageVersion, packageVersionCode);
		params.put(res.getString(R.string.flurry_share_via), shareWith);
		FlurryAgent.onEvent(res.getString(R.string.flurry_share_event), params);
	}
	
	/**
	 * Picks the <code>Sharer</code> for Twitter.
	 * 
	 * @param ctx the <code>Context</code> of the application.
	 * @param target the <code>ResolveInfo</code> of the application to which we are sharing.
	 * @param intent the <code>Intent</code> for the send.
	 * @param pm the <code>PackageManager</code> for the application to get the version number.
	 * @return The <code>Sharer</code> appropriate for the version of the <code>Twitter</code> app.
	 */
	protected static Sharer shareTwitter(Context ctx,
			ResolveInfo target, 
			Intent intent,
			PackageManager pm) {
		// Stays false when the package lookup fails, so the legacy sharer is the fallback.
		boolean newTwitter = false; // We don't know the version yet.
		
		try {
			PackageInfo pi = pm.getPackageInfo(target.activityInfo.packageName, 0);
			// Builds with versionCode 119 or above take TwitterSharer.
			if (pi.versionCode >= 119) {
				newTwitter = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(mLogTag, "Couldn't find package " + target.activityInfo.packageName);
		} 
		
		// Check for Twitter.
		if(newTwitter) {
			// Share with a unique treatment to the new version of Twitter.
			return new TwitterSharer(ctx, target, intent);
		}
		
		// Share with the legacy treatment.
		return new OldTwitterSharer(ctx, target, intent);
	}
	
	/**
	 * Instantiates the correct {@link Sharer} for the needed application 
	 * and returns it. If there is no application-specific <code>Sharer</code>, 
	 * defaults to the <code>GenericSharer</code>.
	 * 
	 * @param ctx the <code>Context</code> of the application.
	 * @param target the <code>ResolveInfo</code> of the application to which we are sharing.
	 * @param intent the <code>Intent</code> for the send.
	 * @return the <code>Sharer</code> best for the given situation.
	 */
	public static Sharer getSharerFor(Context ctx, 
			ResolveInfo target, 
			Intent intent) {
		// Makes the intent explicit. Because the chooser reuses one intent, this overwrites any
		// target set by an earlier pick.
		intent.setClassName(target.activityInfo.packageName,
				target.activityInfo.name);
		
		PackageManager pm = ctx.getPackageManager();
		// The mail and twitter checks below match on the app's display label.
		String appLabel = pm.getApplicationLabel(target.activityInfo.applicationInfo).toString();
		
		String packageVersion = "?";
		int packageVersionCode = -1;
		
		// On lookup failure, "?" and -1 are logged instead.
		try {
			PackageInfo pi = pm.getPackageInfo(target.activityInfo.packageName, 0);
			packageVersion = pi.versionName;
			packageVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing.
		}
		
		// Log which app is used for sharing.
		flurryLogShare(ctx.getResources(), target.activityInfo.packageName, 
				packageVersion, packageVersionCode);
		
		// Check for package names first.
		if (target.activityInfo.packageName.equals("com.twitter.android")) {
			// The exact package check runs first, so this app gets the version test even if its
			// label would also match the checks below.
			return shareTwitter(ctx, target, intent, pm);
		}
		
		// Check for names that have "Mail" in them, indicating an email app.
		if (appLabel.toLowerCase().contains("mail")) {
			// A label containing both "mail" and "twitter" ends up here, since this check comes
			// first.
			return new EmailSharer(ctx, target, intent); 
		}
		
		// Also catch things like Twidroyal.
		if (appLabel.toLowerCase().contains("twitter")
			|| appLabel.toLowerCase().contains("twidro")) {
			return new TwitterSharer(ctx, target, intent); 
		}
		
		// Fallback for every app not matched above.
		return new GenericSharer(ctx, target, intent);
	}
	
	/**
	 * Start the sharing.
	 */
	public abstract void startShare();
}

package com.fenvelix.projectbox.android.pocketbooth.ImageSharers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Picked by Sharer.shareTwitter when the Twitter package's versionCode is below 119 or cannot be
 * read.
 */
public class OldTwitterSharer extends Sharer {

	/**
	 * OldTwitterSharer constructor.
	 * 
	 * @param ctx
	 *            passed directly to
	 *            {@link Sharer#Sharer(Context, ResolveInfo, Intent)}
	 * @param target
	 *            passed directly to
	 *            {@link Sharer#Sharer(Context, ResolveInfo, Intent)}
	 * @param intent
	 *            passed directly to
	 *            {@link Sharer#Sharer(Context, ResolveInfo, Intent)}
	 */
	public OldTwitterSharer(Context ctx, ResolveInfo target, Intent intent) {
		super(ctx, target, intent);
	}

	/**
	 * Launches the share intent but does not add preloaded text.
	 * 
	 * Used for older versions of the Twitter app.
	 */
	@Override
	public void startShare() {
		// Only the image stream is sent; no text or subject extras are added.
		mCtx.startActivity(mIntent);
	}
}

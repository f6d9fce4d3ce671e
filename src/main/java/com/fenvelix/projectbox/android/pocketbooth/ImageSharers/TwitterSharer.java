package com.fenvelix.projectbox.android.pocketbooth.ImageSharers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import com.fenvelix.projectbox.android.pocketbooth.R;

/**
 * Sharer for Twitter. Adds text to the Intent to specify
 * the body text of the tweet.
 * 
 */
public class TwitterSharer extends Sharer {
	/**
	 * TwitterSharer constructor.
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
	public TwitterSharer(Context ctx, ResolveInfo target, Intent intent) {
		// Used for Twitter builds with versionCode 119 or above, and for any app whose label
		// contains "twitter" or "twidro".
		super(ctx, target, intent);
	}

	/**
	 * Launches the share intent with preloaded body text.
	 */
	@Override
	public void startShare() {
		Resources res = mCtx.getResources();
		String twitterText = res.getString(R.string.shareintent_twitter_text);
		// Only body text is added; unlike the email and generic sharers, no subject is set.
		mIntent.putExtra(Intent.EXTRA_TEXT, twitterText);
		mCtx.startActivity(mIntent);
	}
}

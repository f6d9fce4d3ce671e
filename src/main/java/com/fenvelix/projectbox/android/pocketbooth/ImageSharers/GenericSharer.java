package com.fenvelix.projectbox.android.pocketbooth.ImageSharers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import com.fenvelix.projectbox.android.pocketbooth.R;

/**
 * Generic {@link Sharer} class. Adds extra details to the Intent to specify
 * simple text and a simple subject line.
 * 
 */
public class GenericSharer extends Sharer {

	public GenericSharer(Context ctx, ResolveInfo target, Intent intent) {
		super(ctx, target, intent);
	}

	/**
	 * Adds extra text and subject lines and launches the activity.
	 */
	@Override
	public void startShare() {
		Resources res = mCtx.getResources();
		// Uses the plain share text rather than the email text; the subject is the same resource
		// EmailSharer uses.
		String text = res.getString(R.string.shareintent_text);
		mIntent.putExtra(Intent.EXTRA_TEXT, text);
		final String subject = res.getString(R.string.shareintent_subject);
		mIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// These keys replace any text or subject extras already on mIntent.
		mCtx.startActivity(mIntent);
	}

}

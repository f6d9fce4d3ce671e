package com.fenvelix.projectbox.android.pocketbooth.ImageSharers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import com.fenvelix.projectbox.android.pocketbooth.R;

/**
 * Sharer for the email application. Adds extra details to the Intent to specify
 * the body text and subject line of the email.
 * 
 */
public class EmailSharer extends Sharer {
	/**
	 * EmailSharer constructor.
	 * 
	 * @param ctx
	 *            passed directly to {@link Sharer#Sharer(Context, ResolveInfo, 
	 *            Intent)}.
	 * @param target
	 *            passed directly to {@link Sharer#Sharer(Context, ResolveInfo,
	 *            Intent)}.
	 * @param intent
	 *            passed directly to {@link Sharer#Sharer(Context, ResolveInfo,
	 *            Intent)}.
	 */
	public EmailSharer(Context ctx, ResolveInfo target, Intent intent) {
		super(ctx, target, intent);
	}

	/**
	 * Launch the email with the body and subject text from the resources.
	 */
	@Override
	public void startShare() {
		// The extras go onto the intent shared with the chooser, so they stay on it after this
		// call.
		Resources res = mCtx.getResources();
		String emailText = res.getString(R.string.shareintent_email_text);
		// Email gets its own body text; the subject is the same resource GenericSharer uses.
		mIntent.putExtra(Intent.EXTRA_TEXT, emailText);
		final String subject = res.getString(R.string.shareintent_subject);
		mIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// When built by Sharer.getSharerFor, mIntent already names the chosen activity, so that
		// activity is launched directly.
		mCtx.startActivity(mIntent);
	}

}

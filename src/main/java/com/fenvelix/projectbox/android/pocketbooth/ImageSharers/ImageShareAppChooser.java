package com.fenvelix.projectbox.android.pocketbooth.ImageSharers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvelix.projectbox.android.pocketbooth.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A class that allows users to choose where to send an image. Can launch
 * directly or be subclassed and modified as necessary.
 * 
 */
public class ImageShareAppChooser {
	/**
	 * The <code>Context</code> used for the application.
	 */
	protected Context mCtx;

	/**
	 * The <code>AlertDialog</code> that allows the user to pick a sharing app.
	 */
	public AlertDialog mDialog;
	
	/**
	 * The <code>Uri</code> of the image to share.
	 */
	protected Uri mShareFile;

	/**
	 * Tag for logging.
	 */
	public String mLogTag = "PocketBooth";

	/**
	 * The <code>List</code> of <code>ResolveInfo</code>s that can respond to
	 * share intents.
	 */
	List<ResolveInfo> mActivityList;

	/**
	 * The <code>PackageManager</code>.
	 */
	PackageManager mPm;

	/**
	 * The intent that will be passed to the <code>Sharer</code> later.
	 */
	Intent mIntent;

	/**
	 * Constructs the <code>ImageShareAppChooser</code>.
	 * 
	 * @param context
	 *            the <code>Context</code> used for the application.
	 * @param shareFile
	 *            the <code>Uri</code> of the image file to share.
	 */
	public ImageShareAppChooser(Context context, Uri shareFile) {
		// The package query and dialog building happen here, so show() only displays the result.
		construct(context, shareFile);
	}

	/**
	 * Constructs the <code>ImageShareAppChooser</code>.
	 * 
	 * @param context
	 *            the <code>Context</code> used for the application.
	 * @param shareFile
	 *            the <code>Uri</code> of the image file to share.
	 */
	private void construct(Context context, Uri shareFile) {
		mCtx = context;
		mShareFile = shareFile;
		mPm = mCtx.getPackageManager();
		// Needs mShareFile and mPm set above, because this call puts the Uri into the intent and
		// queries with mPm. It also sets mIntent, which startShare later passes on.
		mActivityList = getSendableActivities();
		// With no matching apps the dialog shows only a message and a cancel button, so startShare
		// is never reached.
		if(mActivityList.isEmpty()) {
			mDialog = new AlertDialog.Builder(context)
				.setMessage(R.string.no_share_apps_message)
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(true)
				.create();
		} else {
			// Sorting must happen before the adapter is built. The adapter wraps this same list,
			// and ActivityChoiceListener maps the clicked position back through it.
			Collections.sort(mActivityList, new PackageNameComparator(mPm));
			mDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.PBTheme_Dialog))
				.setTitle(R.string.share_apps_menu_title)
				.setAdapter(new ShareItemsAdapter(mCtx, mActivityList),
						new ActivityChoiceListener()).create();
			// Only the app list dialog is flagged full screen; the empty-list message dialog is
			// not.
			mDialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Compiles a list of all activities that respond to image/jpeg share
	 * intents.
	 * 
	 * @return A List of all acceptable <code>ResolveInfo</code>s that can
	 *         respond to the given share intent.
	 */
	protected List<ResolveInfo> getSendableActivities() {
		// A fresh intent is built on each call and replaces mIntent.
		mIntent = new Intent();
		mIntent.setAction(android.content.Intent.ACTION_SEND);
		mIntent.setType("image/jpeg");
		mIntent.putExtra(Intent.EXTRA_STREAM, mShareFile);

		// Flags 0 applies no MATCH_DEFAULT_ONLY filtering, so activities without the default
		// category are listed too.
		List<ResolveInfo> activityList = mPm.queryIntentActivities(mIntent,
				0);
		return activityList;
	}

	/**
	 * Display the dialog and ask the user what he or she wants to do with the
	 * photostrip. After the user picks, call {@link #startShare(ResolveInfo)}.
	 */
	public void show() {
		mDialog.show();
	}

	/**
	 * Instantiates the correct {@link Sharer} for the needed application and
	 * starts the share.
	 * 
	 * @param how
	 *            the <code>ResolveInfo</code> of the activity that received the
	 *            send intent.
	 */
	public void startShare(ResolveInfo how) {
		// getSharerFor sets the target class on mIntent; the returned sharer then adds its extras
		// to that same intent and starts it.
		Sharer.getSharerFor(mCtx, how, mIntent).startShare();
	}

	/**
	 * Comparator to compare application names and sort them alphabetically.
	 */
	public class PackageNameComparator implements Comparator<ResolveInfo> {
		/**
		 * The PackageManager.
		 */
		PackageManager mPm;

		/**
		 * Generic constructor.
		 * 
		 * @param pm
		 *            used to retrieve the actual applications' names.
		 */
		public PackageNameComparator(PackageManager pm) {
			mPm = pm;
		}

		/**
		 * Compares the labels returned by
		 * <code>PackageManager.getApplicationLabel(ApplicationInfo)</code>
		 * in a case-insensitive manner.
		 * 
		 * @return <0 if object1 comes first, >0 if object2 comes first, 0 if
		 *         they are equal.
		 */
		@Override
		public int compare(ResolveInfo object1, ResolveInfo object2) {
			// Compares application labels, not activity labels, so two activities from one app
			// compare equal. Collections.sort is stable and keeps their query order.
			return String.CASE_INSENSITIVE_ORDER.compare(mPm.getApplicationLabel(object1.activityInfo
					.applicationInfo).toString(), mPm.getApplicationLabel(
					object2.activityInfo.applicationInfo).toString());
		}
	}

	/**
	 * Adapter to display the list of applications with their names and icons.
	 */
	public class ShareItemsAdapter extends
			ArrayAdapter<ResolveInfo> {
		/**
		 * Generic constructor. Calls the superclass's contructor and fills the
		 * array of adapted items.
		 * 
		 * @param context
		 *            the current <code>Context</code>.
		 * @param objects
		 *            the <code>List</code> of
		 *            <code>ResolveInfo</code> items to adapt.
		 */
		public ShareItemsAdapter(Context context, List<ResolveInfo> objects) {
			// The stock layout's text1 first shows ResolveInfo.toString(); getView replaces that
			// text with the app label.
			super(context, android.R.layout.select_dialog_item,
					android.R.id.text1, objects);
		}

		/**
		 * Gets the view for each item in the list.
		 * 
		 * @param position
		 *            the position in the array of items.
		 * @param convertView
		 *            the view that is being reused.
		 * @param parent
		 *            the parent <code>ViewGroup</code> that the view will
		 *            eventually be attached to.
		 * @return The display <code>View</code> for the element at the given
		 *         <code>position</code>.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView tv = v.findViewById(android.R.id.text1);

			ApplicationInfo appInfo = getItem(position).activityInfo.applicationInfo;

			tv.setText(mPm.getApplicationLabel(appInfo));

			Drawable appIcon = mPm.getApplicationIcon(appInfo);
			tv.setCompoundDrawablesWithIntrinsicBounds(appIcon, null, null,
					null);
			// Reuses the left padding as the gap between icon and label.
			tv.setCompoundDrawablePadding(tv.getPaddingLeft());

			return v;
		}
	}/**
	 * <code>Dialog.OnClickListener</code> that deals with the user picking an application that he
	 * wants to share with.
	 */
	public class ActivityChoiceListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the position in the sorted mActivityList that the adapter wraps, so the
			// indices match.
			startShare(mActivityList.get(which));
		}
		
	}
}

package com.fenvelix.projectbox.android.pocketbooth.ImageSharers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.fenvelix.projectbox.android.pocketbooth.R;
import com.fenvelix.projectbox.android.pocketbooth.StripFileManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Generic class for asking the application what to do with a user-selected
 * image.
 * 
 */
public class ImageShareChooser implements DialogInterface.OnClickListener {

	/**
	 * The context that used.
	 */
	private Context context;

	/**
	 * The file that is being shared.
	 */
	private File shareFile;

	/**
	 * The items that are being displayed.
	 */
	private ArrayList<String> menuItems;

	/**
	 * A {@link Runnable} to call to perform the deleting action.
	 */
	private Runnable deleteRunnable;

	/**
	 * The dialog that is created.
	 */
	private AlertDialog dialog;

	/**
	 * These labels are both the text shown and the keys onClick compares with equals.
	 */
	private final String SAVE = "Save to Gallery";
	private final String SHARE = "Share";
	private final String DELETE = "Delete";

	/**
	 * Initializes the class with the given values.
	 * 
	 * @param context
	 *            passed directly to {@link #construct(Context, File, Runnable)}
	 * @param shareFile
	 *            passed directly to {@link #construct(Context, File, Runnable)}
	 * @param deleteRunnable
	 *            passed directly to {@link #construct(Context, File, Runnable)}
	 */
	public ImageShareChooser(Context context, File shareFile,
			Runnable deleteRunnable) {
		construct(context, shareFile, deleteRunnable);
	}

	/**
	 * Constructs the dialog given the input context, file, and runnable.
	 * 
	 * @param context
	 *            the context to use for resources and creating the dialog
	 * @param shareFile
	 *            the image file to share
	 * @param deleteRunnable
	 *            the Runnable that deletes the image; whether it is null
	 *            controls the items that are displayed
	 */
	private void construct(Context context, File shareFile,
			Runnable deleteRunnable) {
		this.context = context;
		this.shareFile = shareFile;
		this.deleteRunnable = deleteRunnable;

		this.menuItems = new ArrayList<String>();
		int titleResource = R.string.image_long_click_menu_title;
		// Items are Save (0), Share (1) and, when present, Delete (2); onClick resolves which
		// through this list.
		menuItems.add(SAVE);
		menuItems.add(SHARE);

		// if there is a deleteRunnable, the image can be deleted
		if (deleteRunnable != null) {
			menuItems.add(DELETE);
			// The title changes only when Delete is offered.
			titleResource = R.string.share_menu_title;
		}

		dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.PBTheme_Dialog))
			.setTitle(titleResource).setItems(
				menuItems.toArray(new CharSequence[menuItems.size()]), this)
			.create();
		dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		
	}

	/**
	 * Displays the share dialog.
	 */
	public void show() {
		dialog.show();
	}

	/**
	 * Called when an item in the menu is clicked. Find the correct call and
	 * make it.
	 * 
	 * @param dialog
	 *            A reference to the dialog that was clicked.
	 * @param which
	 *            The button that was clicked (e.g. BUTTON1) or the position
	 *            of the item clicked.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes menuItems because setItems received the same list in the same order.
		String buttonTitle = menuItems.get(which);
		if (buttonTitle.equals(SAVE)) {
			saveToGallery();
		} else if (buttonTitle.equals(SHARE)) {
			// A new chooser is built per click, so installed apps are queried each time Share is
			// picked.
			ImageShareAppChooser asc = new ImageShareAppChooser(
					context, Uri.fromFile(shareFile));
			asc.show();
		} else if (buttonTitle.equals(DELETE)) {
			// Not null here, since DELETE is only added when deleteRunnable was given.
			deleteRunnable.run();
		}
	}

	/**
	 * Copies the file to the media gallery and displays Toasts depending on the
	 * outcome.
	 */
	private void saveToGallery() {
		// Both outcomes show a short toast; nothing else reports the result.
		if (StripFileManager.getSharedManager(context).copyStripToSharedDir(
				shareFile)) {
			Toast.makeText(context, "Saved image to gallery.",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "Unable to save image to gallery.",
					Toast.LENGTH_SHORT).show();
		}
	}
}

/*
 * Shows saved photo strips one page at a time in a ViewPager, with previous, next, delete, share
 * and back buttons. onCreate builds the layout and computes strip geometry fitted to the display
 * through setupGallery. onResume either waits for the application's running image-processing task,
 * holding a dim wake lock until its completion callback, or starts the viewer at once. startViewer
 * rebuilds the ThumbAdapter through setGalleryMetrics and picks a start page, and
 * updateForImagePosition then keeps the arrows and mGalleryLastPosition in step with page changes.
 * Leaving while processing runs goes through canFinishActivity, which asks first; cancelAndLeave
 * then stops the task and finishes once its cancel callback fires.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.fenvelix.projectbox.android.pocketbooth.ImageSharers.ImageShareChooser;
import com.fenvelix.projectbox.android.pocketbooth.widgets.PBDisplayFitter;
import com.fenvelix.projectbox.android.pocketbooth.widgets.SoundEffectTouchListener;

import java.io.File;
import java.util.Date;

public class StripViewer extends Activity implements ThumbAdapter.ThumbAdapterListener, ViewPager.OnPageChangeListener {
	protected String mLogTag="PocketBooth";
	
	// the gallery view
	protected final String mGalleryStartPositionKey="GalleryStartPosition";
	private ViewPager thumbPagerView;
	/**
	 * Set to the full display height in setupStripOffsets and handed to each new ThumbAdapter.
	 */
	int mGalleryHeight=0;	// size for the galleries to request pictures at
	
	/**
	 * Stays -1 until a page is shown. onResume falls back to it when the intent has no start
	 * index, so returning to this activity reopens the same page. A value of -1 makes startViewer
	 * pick the last image.
	 */
	int mGalleryLastPosition=-1;
	
	private ThumbAdapter thumbAdapter;
	private PBDisplayFitter mFitter;
	private ProgressDialog mCancellingDialog;
	
	/**
	 * Padding fractions are taken from the console tray's own width and height, once on each side.
	 */
	public static double stripTrayWidthPaddingRatio=0.03;
	public static double stripTrayHeightPaddingRatio=0.008;
	
	public static double stripTrayConsoleWidthRatio=0.295833333333333;
	public static double stripTrayConsoleLeftRatio=0.285416666666667;
	public static double stripTrayConsoleTopRatio=0.0635416666666667;
	public static double stripTrayConsoleHeightRatio=0.7729166666666667;

	/**
	 * Width loses padding on both sides, and left moves in by one padding:
	 * 0.2958333*(1-0.06)=0.2780833 and 0.2854167+0.2958333*0.03=0.2942917.
	 */
	public static double stripTrayWidthRatio=stripTrayConsoleWidthRatio*(1.0-stripTrayWidthPaddingRatio*2.0);
	public static double stripTrayLeftRatio=stripTrayConsoleLeftRatio+stripTrayConsoleWidthRatio*stripTrayWidthPaddingRatio;
	/**
	 * The same rule is applied vertically: 0.7729167*(1-0.016)=0.76055 for height, and
	 * 0.0635417+0.7729167*0.008=0.069725 for top.
	 */
	public static double stripTrayHeightRatio=stripTrayConsoleHeightRatio*(1.0-stripTrayHeightPaddingRatio*2.0);
	public static double stripTrayTopRatio=stripTrayConsoleTopRatio+stripTrayConsoleHeightRatio*stripTrayHeightPaddingRatio;
	
	/**
	 * Pixel geometry of the strip, computed in setupGallery from the fitter's console size and
	 * passed to every new ThumbAdapter.
	 */
	int mStripWidth;
	int mStripLeft;
	int mStripHeight;
	int mStripTop;
	
	/**
	 * Console aspect fractions given to PBDisplayFitter.
	 */
	public static double mConsoleWidthRatio=1280.0/1440.0;
	public static double mConsoleHeightRatio=0.843585237258348;
	
	boolean mViewerStarted=false;	// whether the viewer has been initialized
	
	int mZoomBottomOffset=0;
	int mThumbTopOffset=0;
	
	PBApplication mApp=null;

	/**
	 * Held only while an image-processing task runs. It is released when that task completes or in
	 * onPause.
	 */
	PowerManager.WakeLock mWakeLock=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(mLogTag,"StripViewer.onCreate");

		PBApplication.logMemoryStatusStatic();
		
		setContentView(R.layout.stripviewer);

		// The page listener is attached here, but the adapter is set only later, when onResume
		// reaches startViewer.
		thumbPagerView=findViewById(R.id.StripThumbPager);
		thumbPagerView.setOnPageChangeListener(this);
		
		mApp=(PBApplication)getApplication();
		
		setupGallery();
	}
	
	/**
	 * Must run before setGalleryMetrics, because that method returns without building an adapter
	 * while mFitter is null, and it reads the strip sizes set here.
	 */
	public void setupGallery(){
		// reclaim memory
		System.gc();

		Log.d(mLogTag,"Load background Bitmap");
		PBApplication.logMemoryStatusStatic();
		Log.d(mLogTag,"Loaded background Bitmap");
		PBApplication.logMemoryStatusStatic();
		
		// fitter for the console
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The fitter's mConsoleWidth and mConsoleHeight, derived from the display size and the
		// console ratios, drive the strip sizes below.
		mFitter=new PBDisplayFitter(dm.widthPixels,dm.heightPixels,mConsoleWidthRatio,mConsoleHeightRatio,dm.widthPixels,dm.heightPixels,true,Gravity.CENTER);
		
		// set up gallery offset and width from parent view
		setupStripOffsets();
		
		// set up the bottom bar of buttons
		setupBottomBarListeners();
		
		// Width and height are truncated and then grown by one pixel, so the strip never falls
		// short. For example, a console width of 1000 gives (int)278.08+1=279.
		mStripWidth=(int)(stripTrayWidthRatio*mFitter.mConsoleWidth)+1;
		mStripLeft=(int)(stripTrayLeftRatio*mFitter.mConsoleWidth);
		mStripHeight=(int)(stripTrayHeightRatio*mFitter.mConsoleHeight)+1;
		mStripTop=(int)(stripTrayTopRatio*mFitter.mConsoleHeight);
		
		// disable photo share option until a photo comes in
		findViewById(R.id.DeliveryPictureDelete).setEnabled(false);
		findViewById(R.id.DeliveryPictureShare).setEnabled(false);
	}
	
	/**
	 * A fresh adapter is built on each call, so files deleted since the last call drop out of the
	 * pager.
	 */
	public void setGalleryMetrics(){
		// measure the display to get the dimensions
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (mFitter==null) {
			Log.d(mLogTag,"fitter is null... can't do metrics");
			return;
		}

		// remove anything previously added to the adapter
		if (thumbAdapter!=null){
			// The old adapter's bitmaps are recycled before it is replaced, to free their memory.
			thumbAdapter.recycleAllBitmaps();
		}
		
		// set up a gallery adapter to receive images/photos
		thumbAdapter=new ThumbAdapter(this,mStripWidth,mStripHeight,dm.widthPixels,mGalleryHeight,mThumbTopOffset,mZoomBottomOffset,this);
		thumbPagerView.setAdapter(thumbAdapter);
		findViewById(R.id.ArrowButtons).setVisibility(View.VISIBLE);
	}
	
	public void setupStripOffsets(){
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// inJustDecodeBounds reads only the drawable's size into outHeight and allocates no
		// pixels.
		BitmapFactory.Options bmpOpts=new BitmapFactory.Options();
		bmpOpts.inJustDecodeBounds=true;
		BitmapFactory.decodeResource(getResources(), R.drawable.btn_delete_up, bmpOpts);
		// Offsets depend on whether the layout has a logo view. With density 2.0 and a 100px
		// delete button, the logo case gives 100-30=70 and the other case gives 100+32=132.
		if (findViewById(R.id.photoboothlogo)!=null) {
			mZoomBottomOffset=bmpOpts.outHeight-(int)(Resources.getSystem().getDisplayMetrics().density*15.0F);

			// This reuses bmpOpts and overwrites outHeight, so the button-height offset must be
			// read first, as it is above.
			BitmapFactory.decodeResource(getResources(), R.drawable.party_photobooth_logo, bmpOpts);
			mThumbTopOffset=bmpOpts.outHeight+(int)(Resources.getSystem().getDisplayMetrics().density*17.0F);
		} else {
			mZoomBottomOffset=bmpOpts.outHeight+(int)(Resources.getSystem().getDisplayMetrics().density*16.0F);

			mThumbTopOffset=(int)(Resources.getSystem().getDisplayMetrics().density*15.0F);
		}
		mGalleryHeight=dm.heightPixels;
	}
	
	public void askDeletePicture(){
		int position=thumbPagerView.getCurrentItem();
		File thisFile=thumbAdapter.getFileForPosition(position);

		// True only when the last remaining image is deleted, so the viewer closes rather than
		// restarting on an empty list.
		boolean shouldEndActivity=(position==0 && (thumbAdapter.getImageList().length==1));
		
		// run() is called directly on the current thread and only shows the confirm dialog.
		new AskDeletePictureRunnable(thisFile,position,shouldEndActivity).run();
	}
	
	/**
	 * Long-press passes true, so the chooser gets a delete action too; the share button passes
	 * false.
	 */
	public void sharePicture(boolean enablePictureDeletionOption){
		int position=thumbPagerView.getCurrentItem();
		File thisFile=thumbAdapter.getFileForPosition(position);

		Runnable deleteRunnable=null;
		
		if (enablePictureDeletionOption) {
			boolean shouldEndActivity=(position==0 && (thumbAdapter.getImageList().length==1));
			
			deleteRunnable=new AskDeletePictureRunnable(thisFile,position,shouldEndActivity);
		}
		
		new ImageShareChooser(this,thisFile,deleteRunnable).show();
	}
	
	public void setupBottomBarListeners() {
		ImageButton nextBtn=findViewById(R.id.StripNextBtn);
		nextBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int position=thumbPagerView.getCurrentItem();
				// Moves forward only while a further page exists in the adapter.
				if (position+1<thumbPagerView.getAdapter().getCount()){
					thumbPagerView.setCurrentItem(position+1, true);
				}
			}
			
		});
		
		ImageButton prevBtn=findViewById(R.id.StripPrevBtn);
		prevBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int position=thumbPagerView.getCurrentItem();
				if (position>0){
					thumbPagerView.setCurrentItem(position-1, true);
				}
				
			}
			
		});

		ImageButton deleteBtn=findViewById(R.id.DeliveryPictureDelete);
		deleteBtn.setOnTouchListener(SoundEffectTouchListener.metallicButtonSoundListener(this));
		deleteBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				askDeletePicture();
			}
			
		});

		ImageButton shareBtn=findViewById(R.id.DeliveryPictureShare);
		shareBtn.setOnTouchListener(SoundEffectTouchListener.metallicButtonSoundListener(this));
		shareBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				sharePicture(false);
			}
		});
		
		ImageButton backBtn=findViewById(R.id.DeliveryBack);
		backBtn.setOnTouchListener(SoundEffectTouchListener.metallicButtonSoundListener(this));
		backBtn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// When processing is running, canFinishActivity shows its own prompt and returns
				// false, so the back button does nothing further here.
				if (canFinishActivity()) {
					finish();
					overridePendingTransition(R.anim.pop_entering, R.anim.pop_exiting);
				}
			}
		});
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		Log.d(mLogTag,"StripViewer.onPause");
		
		// Releases the wake lock and detaches the completion callback, so the task does not touch
		// the views of a paused activity. onResume attaches them again.
		if (mWakeLock!=null){
			mWakeLock.release();
			mWakeLock=null;
		}
		
		// release the listener
		if (mApp.mImgProc!=null){
			ImageProcessor.ProcessImageTask imgProcTask = mApp.mImgProc.getProcessImageTask();
			if (imgProcTask!=null){
				imgProcTask.setCompletionCallback(null);
			}
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
		Log.d(mLogTag,"StripViewer.onStart");
	}
	
	public void cancelAndLeave(){
		if (mApp.mImgProc!=null){
			ImageProcessor.ProcessImageTask imgProcTask = mApp.mImgProc.getProcessImageTask();
			if (imgProcTask!=null){
				Log.d(mLogTag,"Cancelling image processing...");
				// The cancel callback is registered before stopExecution. When cancelling
				// finishes, it dismisses the progress dialog and finishes the activity.
				imgProcTask.setCancelledCallback(new ImageProcessor.onProcessCancelledCallback() {
					@Override
					public void onProcessCancelled() {
						Log.d(mLogTag,"Cancelling ready");
						System.gc();
						mCancellingDialog.dismiss();
						finish();
					}
				});
				imgProcTask.stopExecution();
				Log.d(mLogTag,"Sent cancel");
				mCancellingDialog=ProgressDialog.show(this,null,this.getString(R.string.back_while_processing_cancelling));
				return;
			}
		}
		// Without a running task, the activity finishes at once.
		finish();
	}
	
	private boolean canFinishActivity(){
		if (mApp.mImgProc!=null){
			ImageProcessor.ProcessImageTask imgProcTask = mApp.mImgProc.getProcessImageTask();
			if (imgProcTask!=null){
				// A task already cancelled means leaving is under way, so further back presses are
				// ignored.
				if (imgProcTask.isCancelled()) return false;
				
				AlertDialog.Builder diaBuilder=new AlertDialog.Builder(this)
					.setMessage(R.string.back_while_processing_message)
					.setPositiveButton(R.string.back_while_processing_yes,new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   cancelAndLeave();
						   }
					   })
					.setNegativeButton(R.string.back_while_processing_no,null);
				diaBuilder.create().show();
				
				// Returns false whenever a task exists; only the dialog's positive button leads on
				// to cancelAndLeave.
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only the first back key-down is checked; repeats pass straight to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
		        && event.getRepeatCount() == 0) { 
		    
			// Returning true consumes the key, so the default back handling and onBackPressed do
			// not run.
			if (!canFinishActivity()) return true;
		    
		}
		return super.onKeyDown(keyCode, event); 
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		Log.d(mLogTag,"StripViewer.onResume");
		
		if (mApp.mImgProc!=null){
			ImageProcessor.ProcessImageTask imgProcTask = mApp.mImgProc.getProcessImageTask();
			// The viewer starts only after processing ends. startViewer() with no index then shows
			// the last image, which is the newly saved strip.
			if (imgProcTask!=null){
				// photo processing is working. set up the metrics and proceed when done
				findViewById(R.id.imageProcessingProgressBar).setVisibility(View.VISIBLE);
				findViewById(R.id.buttonInfoStrip).setEnabled(false);
				PowerManager powerMgr=(PowerManager)getSystemService(Context.POWER_SERVICE);
				mWakeLock=powerMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, mLogTag);
				mWakeLock.acquire();
				imgProcTask.setCompletionCallback(new ImageProcessor.onProcessCompleteCallback() {
					
					@Override
					public void onProcessComplete(File savedTo) {
						findViewById(R.id.imageProcessingProgressBar).setVisibility(View.INVISIBLE);
						
						if (mWakeLock!=null){
							mWakeLock.release();
							mWakeLock=null;
						}
						
						startViewer();
					}
				});
				
				return;
			}
		}

		// no photos are being processed so just set up the UI and run
		findViewById(R.id.imageProcessingProgressBar).setVisibility(View.INVISIBLE);
		
		// get the start position from the intent (if available)
		int startPosition=getIntent().getIntExtra(mGalleryStartPositionKey,mGalleryLastPosition);
		// clear the index from the intent
		getIntent().removeExtra(mGalleryStartPositionKey);
		startViewer(startPosition);
	}
	
	@Override
	protected void onStop(){
		super.onStop();

		Log.d(mLogTag,"StripViewer.onStop");
		
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		Log.d(mLogTag,"StripViewer.onDestroy");
		
		if (thumbAdapter!=null) {
			PBApplication.logMemoryStatusStatic();
			Log.d(mLogTag,"Recycle bitmaps");
			// Bitmaps are recycled and the adapter dropped, so their memory is freed promptly.
			thumbAdapter.recycleAllBitmaps();
			thumbAdapter=null;
			Log.d(mLogTag,"Recycle done");
		}

		System.gc();
		
		PBApplication.logMemoryStatusStatic();
		
		// Replacing the content with an empty View drops the activity's references to the inflated
		// layout.
		setContentView(new View(this));
	}
	
	protected void startViewer(){
		startViewer(-1);	// check for the photo that was just taken
	}
	
	protected void startViewer(int startIndex){

		// viewer was started
		mViewerStarted=true;
		
		// configure the gallery to display System pictures
		setGalleryMetrics();
				
		// default to showing the last image
		boolean hasImages=false;
		if (thumbAdapter.getImageList()!=null && thumbAdapter.getImageList().length!=0){
			hasImages=true;
		}
		// An out-of-range index falls back to the last image. With 5 images, -1 or 7 gives 4,
		// while 2 stays 2.
		int startPosition=(startIndex<0 || startIndex>=thumbAdapter.getImageList().length) ? (thumbAdapter.getImageList().length)-1 : startIndex;
		
		thumbPagerView.setCurrentItem(startPosition, false);
		
		findViewById(R.id.DeliveryPictureDelete).setEnabled(hasImages);
		findViewById(R.id.DeliveryPictureShare).setEnabled(hasImages);
		findViewById(R.id.buttonInfoStrip).setEnabled(true);
		
		// update the position indicators
		updateForImagePosition(thumbPagerView.getCurrentItem());
	}
	
	/**
	 * Called on each page change and after each start of the viewer.
	 */
	private void updateForImagePosition(int position){
		
		// remember this image
		mGalleryLastPosition=position;
		
		// get the file
		File thisFile=thumbAdapter.getFileForPosition(position);
		Date modified=new Date(thisFile.lastModified());
		DateFormat.getDateFormat(this).format(modified);
		
		// hide the arrows at either end of the list
		if(position==thumbAdapter.getImageList().length-1){
			findViewById(R.id.StripNextBtn).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.StripNextBtn).setVisibility(View.VISIBLE);
		}
		if(position==0){
			findViewById(R.id.StripPrevBtn).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.StripPrevBtn).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onLongClickImage(ThumbAdapter adapter){
		sharePicture(true);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the arrows and the remembered page in step with swipes as well as button presses.
		updateForImagePosition(position);
		
	}
	
	public void infoButtonClicked(View v) {
		// Opens the info activity with the push animation, which is mirrored by the pop animation
		// on return.
		Intent fenvelixSite=new Intent(this,FenvelixInfoActivity.class);
    	startActivity(fenvelixSite);
    	overridePendingTransition(R.anim.push_entering, R.anim.push_exiting);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // Also reached from the delete dialog when the last image is removed, so that exit uses
	    // the pop animation too.
	    overridePendingTransition(R.anim.pop_entering, R.anim.pop_exiting);
	}
	
	/**
	 * The file, position and end flag are captured when the runnable is created, so the dialog
	 * acts on the page that was current at that moment even if the user swipes meanwhile.
	 */
	private class AskDeletePictureRunnable implements Runnable {
		File targetFile;
		int position;
		boolean shouldEndActivity=false;
		
		public AskDeletePictureRunnable(File targetFile, int position, boolean shouldEndActivity) {
			this.targetFile=targetFile;
			this.position=position;
			this.shouldEndActivity=shouldEndActivity;
		}
		
		@Override
		public void run(){
			new AlertDialog.Builder(StripViewer.this)
			.setTitle(R.string.delete_picture_title)
			.setMessage(R.string.delete_picture_message)
			.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(mLogTag,"Delete "+targetFile.getPath());
					// The file is deleted first, so the rebuild below no longer lists it.
					targetFile.delete();
					
					// When other images remain, startViewer rebuilds the adapter. Deleting the
					// last of 3 images passes position 2 against a list of 2, which falls back to
					// page 1.
					if (shouldEndActivity) {
						onBackPressed();
					} else {
						// force a refresh and start the viewer again
						startViewer(position);
					}
				}
			})
			.setNegativeButton("Cancel",null)
			.show();
		}
		
	}
	
}

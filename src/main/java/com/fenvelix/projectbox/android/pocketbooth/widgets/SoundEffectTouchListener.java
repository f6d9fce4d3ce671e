package com.fenvelix.projectbox.android.pocketbooth.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.fenvelix.projectbox.android.pocketbooth.R;

import java.util.HashMap;

/**
 * A touch listener that plays a sound when touch events start and another when
 * touch events stop.
 */
public class SoundEffectTouchListener implements OnTouchListener {
	
	/**
	 * Shared by every listener: at most four sounds play at once, on the system stream.
	 */
	static SoundPool mSoundPool= new SoundPool(4, AudioManager.STREAM_SYSTEM, 0);
	/**
	 * Caches pool ids so each resource is loaded only once, however many listeners use it.
	 */
	static HashMap<Integer, Integer> mSoundResourceToPoolIdMap = new HashMap<Integer, Integer>();
	private static SoundEffectTouchListener mMetallicButtonListener = null;
	private static SoundEffectTouchListener mPhotoStartButtonListener = null;
	
	Context mCtx;
	int mDownSoundPoolId;
	int mUpSoundPoolId;
	private boolean pressed=false;
	
	public SoundEffectTouchListener(Context ctx, int downAudioResourceID, int upAudioResourceID) {
		// The application context is kept because the shared listeners outlive the activity that
		// first asked for them.
		mCtx = ctx.getApplicationContext();
		mDownSoundPoolId = this.getPoolIdForResource (downAudioResourceID);
		mUpSoundPoolId = this.getPoolIdForResource (upAudioResourceID);
	}
	
	protected int getPoolIdForResource(int resId) {
		int poolId;
		if (mSoundResourceToPoolIdMap.containsKey(resId)) {
			poolId = mSoundResourceToPoolIdMap.get(resId); 
		} else {
			// Loading runs asynchronously, so a play issued right after may stay silent.
			poolId = SoundEffectTouchListener.mSoundPool.load (mCtx, resId, 1);
			Log.d("Pocketbooth", String.format("Load resource %d as pool id %d", resId, poolId));
			mSoundResourceToPoolIdMap.put(resId, poolId);
		}
		return poolId;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean shouldUnpress = false;
		
		// The pressed flag pairs each down sound with one up sound; further downs are ignored
		// until release or a move outside the bounds.
		if (!pressed && (event.getAction() == MotionEvent.ACTION_DOWN)) {
			Log.d("Pocketbooth", "Play down sound");
			SoundEffectTouchListener.mSoundPool.play(mDownSoundPoolId, 1.0f, 1.0f, 0, 0, 1.0f);
			pressed = true;
		} else if (pressed) {
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				shouldUnpress = true;
			} else if (    event.getAction() == MotionEvent.ACTION_MOVE 
				         && (    (event.getX() < 0) 
				        	  || (event.getY() < 0) 
				        	  || (event.getX() > v.getWidth())
				        	  || (event.getY() > v.getHeight()))) {
				//The touch has moved outside the view's bounds.
				shouldUnpress = true;
			}

			if(shouldUnpress) {
				Log.d("Pocketbooth", "Play up sound");
				SoundEffectTouchListener.mSoundPool.play(mUpSoundPoolId, 1.0f, 1.0f, 0, 0, 1.0f);
				pressed = false;
			}
		}
		
		// Returning false lets the view still handle the touch, so clicks and pressed states
		// behave as usual.
		return false;
	}
	
	
	/**
	 * Get a generic touch listener suitable for most metallic buttons throughout the app.
	 * @param ctx {@code Context} of the calling activity.
	 * @return The touch listener to use.
	 */
	public static SoundEffectTouchListener metallicButtonSoundListener(Context ctx) {
		// Created once and shared, so the first caller's context is used and all buttons share one
		// pressed state.
		if (null == SoundEffectTouchListener.mMetallicButtonListener) {
			SoundEffectTouchListener.mMetallicButtonListener = new SoundEffectTouchListener(ctx, R.raw.button_click_down, R.raw.button_click_up);
		}
		return SoundEffectTouchListener.mMetallicButtonListener;
	}

	/**
	 * Get a special touch listener for the 'Take Photo' button.
	 * @param ctx {@code Context} of the calling activity.
	 * @return The touch listener to use.
	 */
	public static SoundEffectTouchListener photoStartButtonSoundListener(Context ctx) {
		if (null == SoundEffectTouchListener.mPhotoStartButtonListener) {
			SoundEffectTouchListener.mPhotoStartButtonListener = new SoundEffectTouchListener(ctx, R.raw.take_photo_button_click_down, R.raw.take_photo_button_click_up);
		}
		return SoundEffectTouchListener.mPhotoStartButtonListener;
	}
}

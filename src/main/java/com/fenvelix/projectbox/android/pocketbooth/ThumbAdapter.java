/*
 * Shows the saved photostrips as ViewPager pages, one per file name from StripFileManager, sorted
 * case-insensitively so a position always maps to the same file. For each page, instantiateItem
 * builds a RelativeLayout and decodes a downsampled bitmap. It records the pair as a PageObject in
 * views until destroyItem removes the view and recycles the bitmap. A click animates the image,
 * then setZoomed rebuilds every live page as either a fixed-height centred thumbnail or a
 * full-width scrollable image, depending on the shared mZoomed flag. A long click is passed to the
 * listener.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.Space;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ThumbAdapter extends PagerAdapter {
    
    private StripFileManager stripFileManager;
    private Context context;
    
    /**
     * These tags are distinct plain objects, so findViewWithTag matches only the views this class
     * tagged; they locate a page's layout and its current image view.
     */
    private static final Object IMAGE_VIEW_TAG = new Object();
    private static final Object RELATIVE_LAYOUT_TAG = new Object();
    
    private int mImgWidth, mImgHeight;
    private String mImageList[];
    private int mDisplayWidth, mDisplayHeight;
    private int mZoomBottomBuffer = 0;
    private int mThumbTopBuffer = 0;
    private int mThumbHeight = 0;
    private String mLogTag = "Pocketbooth";
    private boolean mZoomed = false;
    /**
     * Holds every page between instantiateItem and destroyItem, mapped to its position. PageObject
     * keeps Object's equals and hashCode, so keys match by identity, which works because ViewPager
     * hands back the same object that instantiateItem returned.
     */
    private Map<PageObject, Integer> views = new HashMap<PageObject, Integer>();
    private ThumbAdapterListener listener;
    
    private class PageObject {
        public final Bitmap bmp;
        public final View view;
        
        public PageObject(Bitmap _bmp, View _view)
        {
            this.bmp = _bmp;
            this.view = _view;
        }
    }
    
    public interface ThumbAdapterListener {
        public void onLongClickImage( ThumbAdapter thumbAdapter );
    }
    
    public ThumbAdapter( Context _ctx, int imgWidth, int imgHeight, int displayWidth, 
            int displayHeight, int thumbTopBuffer, int zoomBottomBuffer,
            ThumbAdapterListener _listener )
    {
        this.listener = _listener;
        
        this.mImgWidth = imgWidth;
        this.mImgHeight = imgHeight;
        
        this.mDisplayWidth = displayWidth;
        this.mDisplayHeight = displayHeight;
        this.mZoomBottomBuffer = zoomBottomBuffer;
        this.mThumbTopBuffer = thumbTopBuffer;
        // The thumbnail height is what is left between the two buffers, e.g. a 1280 display with a
        // top buffer of 100 and a bottom buffer of 200 gives 980.
        this.mThumbHeight = displayHeight - zoomBottomBuffer - thumbTopBuffer;
        
        this.context = _ctx;
        
        stripFileManager = StripFileManager.getSharedManager( context );
        mImageList = stripFileManager.listPhotostrips();
        
        Log.d( mLogTag, "Image list is " + mImageList );
        
        Arrays.sort( mImageList, String.CASE_INSENSITIVE_ORDER );
    }
    
    /**
     * Decodes the file twice: first only the bounds, to read its size, then the pixels at a sample
     * size chosen so that both axes stay at or above mImgWidth by mImgHeight.
     */
    public Bitmap loadBitmap( File thisFile )
    {
        // read dimensions
        BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
        bmpOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( thisFile.getPath(), bmpOpts );
        
        Log.d( mLogTag, "Fitting image of " + bmpOpts.outWidth + "x" + bmpOpts.outHeight + " into " + mImgWidth + "x" + mImgHeight );
        
        // find scale per axis
        float xSS = (float)mImgWidth / (float)bmpOpts.outWidth;
        float ySS = (float)mImgHeight / (float)bmpOpts.outHeight;
        
        // use the larger of the two scales
        float maxSS = xSS > ySS ? xSS : ySS;
        
        // find sample size
        int sampleSize = (int)(1.0f / maxSS);
        
        Log.d( mLogTag, "Sample size will be " + sampleSize );
        
        BitmapFactory.Options loadOpts = new BitmapFactory.Options();
        loadOpts.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile( thisFile.getPath(), loadOpts );
    }
    
    /**
     * The pages stay in views afterwards, so none of their bitmaps may be drawn or reused after
     * this call.
     */
    public void recycleAllBitmaps()
    {
        for( PageObject po : views.keySet() )
        {
            if( po.bmp != null )
                po.bmp.recycle();
        }
    }
    
    /**
     * Returns null for a position outside the list or for a file that cannot be decoded. The name
     * stays in mImageList, so that page is simply left empty.
     */
    public Bitmap loadBitmapIfNecessary( int position )
    {
        Bitmap bmp = null;
        
        if( position >= 0 && position < mImageList.length )
        {
            Log.d( mLogTag, "Loading Bitmap for position " + position );
            
            // get file for this position
            File thisFile = new File( stripFileManager.getStripStorageDir(), mImageList[position] );
            
            // load bitmap
            bmp = loadBitmap( thisFile );
            
            // if bitmap is null, load failed for some reason.  Delete file.
            if( bmp == null )
            {
                thisFile.delete();
            }
        }
        
        return bmp;
    }
    
    public String[] getImageList()
    {
        return mImageList;
    }
    
    /**
     * No range check is made here, so a bad position throws ArrayIndexOutOfBoundsException.
     */
    public File getFileForPosition( int position )
    {
        return new File( stripFileManager.getStripStorageDir(), mImageList[position] );
    }
    
    /**
     * Removing the PageObject from views keeps setZoomed and recycleAllBitmaps away from a bitmap
     * that has just been recycled.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        
        PageObject po = (PageObject)object;
        
        container.removeView( po.view );
        if( po.bmp != null )
            po.bmp.recycle();
        
        views.remove( object );
        
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        
        PageObject po = (PageObject)object;
        // Identity comparison, since each PageObject wraps the exact layout created for it.
        return po.view == view;
    }
    
    @Override
    public int getCount() {
        
        return mImageList.length;
    }
    
    /**
     * Rebuilds every instantiated page in the new state, not only the one clicked. removeAllViews
     * drops the old image view, so addImageView's findViewWithTag finds the new one.
     * View.findViewWithTag also checks the view itself, which is how the tagged root layout is
     * found.
     */
    private void setZoomed( boolean zoomed )
    {
        this.mZoomed = zoomed;
        
        for( PageObject po : views.keySet() )
        {
            View vg = po.view;
            RelativeLayout rl = vg.findViewWithTag( RELATIVE_LAYOUT_TAG );
            Bitmap bmp = po.bmp;
            
            rl.removeAllViews();
            addImageView( rl, bmp );
        }
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        
        System.gc();
        
        Log.d(mLogTag, "Gallery wants position " + position );
        
        // get layout with image in it
        RelativeLayout rl = new RelativeLayout( context );
        
        rl.setTag( RELATIVE_LAYOUT_TAG );
        rl.setLayoutParams( new ViewPager.LayoutParams() );
        
        // The layout is attached before the bitmap is decoded, so a page whose decode fails still
        // has an empty view for ViewPager to manage.
        container.addView(rl);
        
        // Load the bitmap and add image view
        Bitmap bmp = loadBitmapIfNecessary( position );
        PageObject po = new PageObject( bmp, rl );
        
        views.put( po, Integer.valueOf(position) );
        
        addImageView( rl, bmp );
        
        return po;
    }
    
    /**
     * The getAnimation check and the removed click listener keep repeated taps from starting a
     * second zoom while one is running. The scale brings the view's width to the display width
     * minus 96. The translation moves its left edge to x = 48 and its top to y = 0. For example,
     * on a 1080-wide display, a 492-wide view at screen position (294, 100) scales by 984 / 492 =
     * 2.0 and moves by (-246, -100).
     */
    private void zoomView( View v )
    {
        if( v.getAnimation() == null )
        {
            final ImageView iv = (ImageView)v;
            
            // figure out bounds of the view
            int[] vLoc = new int[2];
            
            Log.d(mLogTag, 
                    String.format("view w, h = %d, %d; img = %d, %d", 
                            v.getWidth(), v.getHeight(),
                            iv.getDrawable().getIntrinsicWidth(), iv.getDrawable().getIntrinsicHeight()));
            
            v.setOnClickListener(null);
            
            // zoomed view leaves 48 on each side of the screen.
            int nZoomedWidth = mDisplayWidth - 96;
            
            // set up scale animation
            float zoomedScale = (float)nZoomedWidth / (float)v.getWidth();
            
            v.getLocationOnScreen(vLoc);
            
            Animation xlate =
                new TranslateAnimation(0, -(vLoc[0]-48), 0, -vLoc[1]);
            Animation scale =
                new ScaleAnimation(1.0f, zoomedScale, 1.0f, zoomedScale);
            
            AnimationSet as = new AnimationSet(true);
            as.addAnimation( scale );
            as.addAnimation( xlate );
            as.setDuration(400);
            
            as.setInterpolator( AnimationUtils.loadInterpolator( context, android.R.anim.accelerate_decelerate_interpolator ) );
            
            as.setAnimationListener( new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    
                    // Once the animation is cleared, setZoomed replaces this view with the zoomed
                    // layout on every page. As in unzoomView, the rebuild is posted, so views are
                    // not removed while the animation callback is still being dispatched.
                    iv.clearAnimation();
                    
                    iv.post( new Runnable() {
                        public void run() {
                            setZoomed( true );
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    
                }
                
            });
            
            v.startAnimation(as);
        }
    }
    
    /**
     * Unlike zoomView there is no animation guard; instead the view is made unclickable and loses
     * its listener until the rebuild replaces it. The scale and translation aim the image at the
     * size and left/top of the thumbnail rectangle that getUnzoomedRectForImage gives for its
     * bitmap.
     */
    private void unzoomView( View v )
    {
        final ImageView iv = (ImageView)v;
        
            v.setClickable( false );
            v.setOnClickListener( null );
            
            // figure out bounds of the view
            int[] vLoc = new int[2];
            
            v.getLocationOnScreen(vLoc);
            
            int[] unzoomedViewRect = 
                getUnzoomedRectForImage( iv.getDrawable().getIntrinsicWidth(), iv.getDrawable().getIntrinsicHeight() );
            
            Animation scale = new ScaleAnimation( 1.0f, 
                    (float)unzoomedViewRect[2] / (float)iv.getWidth(), 
                    1.0f,
                    (float)unzoomedViewRect[3] / (float)iv.getHeight()
                    );
            Animation xlate = new TranslateAnimation(0, (unzoomedViewRect[0]-vLoc[0]), 0, unzoomedViewRect[1]-vLoc[1]);
            
            AnimationSet as = new AnimationSet(true);
            as.addAnimation( scale );
            as.addAnimation( xlate );
            as.setDuration(400);
            as.setInterpolator( AnimationUtils.loadInterpolator( context, android.R.anim.accelerate_decelerate_interpolator ) );
            
            as.setAnimationListener( new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posting the rebuild delays the removal of this view until after the
                    // animation callback returns.
                    iv.getHandler().post( new Runnable() {
                        public void run() {
                            setZoomed( false );
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    
                }
               
            });
            
            iv.startAnimation( as );
    }
    
    /**
     * The click handler reads mZoomed when the click happens, not when it is attached. Because
     * setZoomed rebuilds all pages together, every page shares the same state.
     */
    private void addImageView( RelativeLayout rl, Bitmap bmp )
    {
        // A strip that failed to decode leaves its page empty.
        if( bmp == null )
            return;

        // add the zoomed or thumbnail view depending on state
        if( mZoomed )
            addZoomedView( rl, bmp );
        else
            addThumbView( rl, bmp );

        
        // set click handler
        final ImageView iv = rl.findViewWithTag( IMAGE_VIEW_TAG );
        iv.setOnClickListener( new View.OnClickListener() {
            public void onClick(View _v) {
                if( !mZoomed )
                {
                    zoomView( _v );
                }
                else
                {
                    unzoomView( _v );
                }
            }
        });
        
        // Returning true consumes the long press, so the click handler does not also run for it.
        iv.setOnLongClickListener( new View.OnLongClickListener() {
            
            
            public boolean onLongClick(View v) {
                
                listener.onLongClickImage( ThumbAdapter.this );
                
                return true;
            }
        });
    }
    
    /**
     * Places the image with an explicit size and explicit left and top margins taken from
     * getUnzoomedRectForImage. The same rectangle is the target that unzoomView animates towards.
     */
    private void addThumbView( RelativeLayout rl, Bitmap bmp )
    {
        
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        
        int[] rect = getUnzoomedRectForImage( bmpWidth, bmpHeight );
        
        ImageView iv = new ImageView( context );
        iv.setAdjustViewBounds(true);
        iv.setTag( IMAGE_VIEW_TAG );
        
        iv.setScaleType( ImageView.ScaleType.FIT_CENTER );
        iv.setImageBitmap( bmp );
        
        RelativeLayout.LayoutParams imgLayout = new RelativeLayout.LayoutParams(
                rect[2], rect[3]);
        
        imgLayout.leftMargin = rect[0];
        imgLayout.topMargin = rect[1];
        
        rl.setGravity( Gravity.LEFT );
        
        Log.d( mLogTag, "Padding: " + rl.getPaddingLeft() + " " + rl.getPaddingTop() + " " + rl.getPaddingRight() + " " + rl.getPaddingBottom() );
        
        rl.addView( iv, imgLayout );
    }
    
    /**
     * Scales the image to the full thumbnail height and keeps its aspect ratio. For example, with
     * mThumbHeight 980 and a 400x1200 bitmap, the width is round(400 × 980 / 1200) = 327. The left
     * edge is then (1080 − 327) / 2 = 376 under integer division, on a 1080-wide display.
     */
    private int[] getUnzoomedRectForImage( int bmpWidth, int bmpHeight ) {
        float flThumbScale = (float)mThumbHeight/(float)bmpHeight;
        
        int viewWidth = Math.round(bmpWidth * flThumbScale);
        int viewHeight = mThumbHeight;
        
        // { left, top, width, height }, horizontally centred
        return new int[] { 
                (mDisplayWidth - viewWidth)/2, 
                mThumbTopBuffer, 
                viewWidth, 
                viewHeight 
            };
    }
    
    /**
     * The view tree is a ScrollView as wide as the display minus 96, holding a vertical
     * LinearLayout with the image and then mZoomBottomBuffer pixels of blank space. That space
     * lets the end of the image scroll up past that height.
     */
    private void addZoomedView( RelativeLayout rl, Bitmap bmp )
    {
        RelativeLayout.LayoutParams imgLayout = new RelativeLayout.LayoutParams(
                (mDisplayWidth-96), RelativeLayout.LayoutParams.MATCH_PARENT );
        
        rl.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL );
        
        LinearLayout ll = new LinearLayout( context );
        ll.setOrientation( LinearLayout.VERTICAL );
        ll.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        
        Space spaceView = new Space( context );
        spaceView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, mZoomBottomBuffer ) );
        
        ScrollView sv = new ScrollView( context );
        sv.setVerticalScrollBarEnabled( false );
        sv.setVerticalFadingEdgeEnabled( false );
        
        ImageView iv = new ImageView( context );
        iv.setAdjustViewBounds(true);
        iv.setTag( IMAGE_VIEW_TAG );
        
        // This later call wins, so view bounds are not adjusted, and the explicit matrix and
        // height below decide the size.
        iv.setAdjustViewBounds( false );
        
        int nViewHeight;
        
        Matrix mtx = new Matrix();

        // determine zoomed image vals
        float scale = (float)(mDisplayWidth-96)/bmp.getWidth();
        nViewHeight = (int)(bmp.getHeight() * scale);
        
        mtx.postScale( scale, scale );
        iv.setScaleType( ImageView.ScaleType.MATRIX );
        iv.setImageMatrix( mtx );
        
        iv.setImageBitmap( bmp );
        iv.setMinimumWidth( (int)(bmp.getWidth() * scale) );
        iv.setMinimumHeight( nViewHeight );
        iv.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, nViewHeight ) );
        
        ll.addView( iv );
        ll.addView( spaceView );
        sv.addView( ll );
        
        rl.addView( sv, imgLayout );
    }

}

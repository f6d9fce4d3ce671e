/*
 * Scales and places a drawable so that a chosen rectangle of it, the boundary given in the
 * drawable's own pixels, fills the view along whichever axis limits it, and positions the other
 * children relative to that image. Attributes supply the boundary, the two alignments and the
 * drawable, and onFinishInflate inserts an ImageView with a matrix scale type just after the
 * leading children marked underImage. onMeasure sizes the layout and has getTargetBoundaries turn
 * the boundary into view coordinates, storing the result in mPositioning. It then computes each
 * other child's box through getChildMeasureSpecs into mMeasuredChildren. onLayout builds the image
 * matrix from mPositioning and places children from those stored boxes, so it relies on onMeasure
 * having run first.
 */
package com.fenvelix.projectbox.android.library.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvelix.projectbox.android.pocketbooth.R;

import java.util.IdentityHashMap;

@SuppressWarnings("unused")
public class ImageFitterLayout extends ViewGroup {

    /**
     * The drawable shown; its intrinsic size becomes mPositioning.innerWidth and innerHeight,
     * against which the boundary is measured.
     */
    protected Drawable mSrc = null;
    /**
     * Resource id of the current drawable, or 0 once setImageDrawable(Drawable) has supplied one
     * directly.
     */
    protected int mSrcResourceId;
    /**
     * Holds the inputs (source boundary, drawable size, alignments) and the last computed
     * placement; onMeasure swaps in a new object that getTargetBoundaries builds from a clone, so
     * inputs written here carry over to later passes.
     */
    PositioningDetails mPositioning = new PositioningDetails();
    /**
     * Created only in onFinishInflate, so it stays null for a layout built in code, and onLayout
     * then skips the image and only places children.
     */
    protected ImageView mImageView = null;
    /**
     * Boxes of the non-image children from the latest measure pass, keyed by view identity; null
     * until the first onMeasure, which layoutChild and getSiblingEdge rely on.
     */
    protected IdentityHashMap<View, ChildMeasurementInfo> mMeasuredChildren = null;

    /**
     * No attributes are read here, so every boundary side stays 0 and both alignments stay null.
     */
    public ImageFitterLayout(Context context) {
        super(context);
    }

    public ImageFitterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs, 0);
    }

    public ImageFitterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttributes(attrs, defStyle);
    }
    /**
     * Reads the boundary in the drawable's pixel space, both alignments and the source drawable,
     * falling back to the ImageFitterLayout_defaults style, then loads the drawable.
     */
    protected void setAttributes(AttributeSet attrs, int defStyle) {
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.ImageFitterLayout, 0, R.style.ImageFitterLayout_defaults);
        // Left and top use getDimensionPixelOffset, which truncates; right and bottom use
        // getDimensionPixelSize, which rounds.
        mPositioning.sourceBoundaryLeft = arr.getDimensionPixelOffset(R.styleable.ImageFitterLayout_boundaryLeft, 0);
        mPositioning.sourceBoundaryRight = arr.getDimensionPixelSize(R.styleable.ImageFitterLayout_boundaryRight, 0);
        mPositioning.sourceBoundaryTop = arr.getDimensionPixelOffset(R.styleable.ImageFitterLayout_boundaryTop, 0);
        mPositioning.sourceBoundaryBottom = arr.getDimensionPixelSize(R.styleable.ImageFitterLayout_boundaryBottom, 0);
        // The integer attribute is used as an ordinal, so it must be 0 to 2 and follow the order
        // Left, Middle, Right (and Top, Middle, Bottom on the next line).
        mPositioning.alignmentHorizontal = HorizontalAlignment.values()[arr.getInteger(R.styleable.ImageFitterLayout_alignmentHorizontal, HorizontalAlignment.Middle.ordinal())];
        mPositioning.alignmentVertical = VerticalAlignment.values()[arr.getInteger(R.styleable.ImageFitterLayout_alignmentVertical, VerticalAlignment.Middle.ordinal())];
        mSrcResourceId = arr.getResourceId(R.styleable.ImageFitterLayout_src, 0);
        arr.recycle();
        // Loading the drawable also records its intrinsic size in mPositioning for the first
        // measure pass.
        setImageDrawable(mSrcResourceId);
    }

    /**
     * Clearing the id keeps mSrcResourceId from naming a resource that is no longer shown.
     */
    public void setImageDrawable(Drawable src)
    {
        mSrcResourceId = 0;
        setDrawable(src);
    }

    /**
     * Shared by both setters: stores the drawable, passes it to the ImageView if that exists yet
     * (otherwise onFinishInflate hands it over) and copies the intrinsic size into the current
     * mPositioning.
     */
    protected void setDrawable(Drawable src)
    {
        mSrc = src;
        if (mImageView !=null)
        {
            // The ImageView that onFinishInflate creates stays and shows the new drawable.
            mImageView.setImageDrawable(mSrc);
        }

        // A null drawable leaves innerWidth and innerHeight at their previous values; a drawable
        // with no intrinsic size reports -1, which then feeds the margin ratio in
        // getTargetBoundaries.
        if (mSrc != null)
        {
            mPositioning.innerWidth = mSrc.getIntrinsicWidth();
            mPositioning.innerHeight = mSrc.getIntrinsicHeight();

        }
    }

    /**
     * Runs after XML inflation, when the declared children exist, so the image can be slotted into
     * the drawing order among them.
     */
    @Override
    protected void onFinishInflate() {
        mImageView = new ImageView(getContext());
        // MATRIX makes the ImageView draw with the matrix set in onLayout instead of fitting the
        // drawable itself.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setImageDrawable(mSrc);

        //Determine where to add the view. Add it below "underImage" views, if any.
        int i;
        // Stops at the first child whose params lack underImage; children draw in index order, so
        // the leading underImage children end up beneath the image while an underImage child after
        // any other child stays above it. With no children i is 0, and if all are underImage the
        // image goes last.
        for (i=0; i<getChildCount(); i++)
        {
            View child = getChildAt(i);
            // The cast holds because inflated children get their params from
            // generateLayoutParams(AttributeSet).
            LayoutParams layoutParams = (LayoutParams)child.getLayoutParams();
            if (!layoutParams.underImage)
                break;
        }

        //Go ahead and add the view now.
        super.addView(mImageView, i);

        super.onFinishInflate();
    }

    @SuppressWarnings("unused")
    public void setImageDrawable(int resourceId)
    {
        Drawable src = getResources().getDrawable(resourceId);
        mSrcResourceId = resourceId;
        setDrawable(src);
    }

    @SuppressWarnings("unused")
    public void hideImage()
    {
        throw new UnsupportedOperationException("Sorry, but image hiding/showing doesn't work right now for some reason (second call to showImage() causes an attempt to use a recycled Bitmap).");
    }

    @SuppressWarnings("unused")
    public void showImage()
    {
        throw new UnsupportedOperationException("Sorry, but image hiding/showing doesn't work right now for some reason (second call to showImage() causes an attempt to use a recycled Bitmap).");
    }

    //Standard ViewGroup initialization stuff:

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * ViewGroup.addView converts params that fail this check through
     * generateLayoutParams(ViewGroup.LayoutParams), so every child's params can be cast to
     * LayoutParams; converted params have every alignment flag false.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Sizes the layout, computes the image placement for that size, then measures every child: the
     * ImageView loosely and the others into exact boxes recorded for onLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Get the dimension(s) we have available
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measuredWidth;
        // With UNSPECIFIED the boundary's own size in source pixels is offered; when both modes
        // are UNSPECIFIED the offered area has the boundary's aspect and the scale comes out 1.
        if (widthMode != MeasureSpec.AT_MOST && widthMode != MeasureSpec.EXACTLY)
            measuredWidth = mPositioning.sourceBoundaryRight - mPositioning.sourceBoundaryLeft;
        else
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredHeight;
        if (heightMode != MeasureSpec.AT_MOST && heightMode != MeasureSpec.EXACTLY)
            measuredHeight = mPositioning.sourceBoundaryBottom - mPositioning.sourceBoundaryTop;
        else
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // This first placement uses the full space offered; under AT_MOST it mainly tells how
        // large the scaled image is.
        PositioningDetails suggestedPositioning = getTargetBoundaries(measuredWidth, measuredHeight);
        mPositioning = suggestedPositioning;

        // Example: drawable 250 wide, boundary x 50 to 150 and y 100 to 300, offered AT_MOST 600
        // by EXACTLY 400: scale 2 makes the image 500 wide, so the width shrinks to 500 and the
        // recomputed boundary sits at 100 to 300.
        if (widthMode == MeasureSpec.AT_MOST) {
            measuredWidth = mPositioning.targetImageWidth;
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            measuredHeight = mPositioning.targetImageHeight;
        }
        if (widthMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.AT_MOST) {
            // Placed again in the shrunken size, so the image stays inside the view.
            mPositioning = getTargetBoundaries(measuredWidth, measuredHeight);
        }


        // Must precede the child loop, since getChildMeasureSpecs reads getMeasuredWidth and
        // getMeasuredHeight for its defaults and clamping.
        setMeasuredDimension(measuredWidth, measuredHeight);

        // A fresh map each pass, so boxes from an earlier size are never reused.
        mMeasuredChildren = new IdentityHashMap<>();

        // Children are visited in index order; a child aligned to a later sibling gets that
        // sibling's box computed early inside getSiblingEdge.
        for (int i=0; i<getChildCount(); i++) {
            View v = getChildAt(i);
            if (v==mImageView)
            {
                // The ImageView is laid out over the whole layout in onLayout regardless, so its
                // measured size plays no part in placement.
                v.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST),
                          MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
            }
            else {
                ChildMeasurementInfo measured = getChildMeasureSpecs(v);
                mMeasuredChildren.put(v, measured);
            }
        }
    }

    //helper method
    protected PositioningDetails getTargetBoundaries(int forWidth, int forHeight)
    {
/*
       +---+---------------------+----+
       |   |         A           |    |  <--- handled by PointCalculator
       +---+---------------------+    + <-\ /
       |   |*                    |    .   |
       |   |    *                |    .   |  <-- Show these boundaries too
       | B |        *            | C  .   |
       |   |            *        |    .   |
       |   |                *    |    .   | <-\ /
       +---+---------------------+    +  /|\   handled by PointCalculator too.

*/
        class PointCalculator
        {
            /**
             * Outputs, in the outer area's coordinates; top and bottom always span the full outer
             * height.
             */
            public int targetBoundaryTop;
            public int targetBoundaryBottom;
            public int targetBoundaryLeft;
            public int targetBoundaryRight;

            /**
             * Inputs in the drawable's pixels plus the outer area's size; getTargetBoundaries
             * fills them with axes swapped when fitting vertically.
             */
            public int sourceBoundaryTop;
            public int sourceBoundaryBottom;
            public int sourceBoundaryLeft;
            public int sourceBoundaryRight;
            public int innerWidth;
            public int innerHeight;
            public int outerWidth;
            public int outerHeight;
            /**
             * Only Left and Right shift the result; any other value keeps the image centred.
             */
            public HorizontalAlignment alignment;

            /**
             * Fits the boundary's height to the outer height, finds where its left and right edges
             * land with the whole image centred, then shifts for Left or Right. Example: outer 600
             * by 400, boundary x 50 to 150 and y 100 to 300, drawable 250 wide: scale 2, image
             * 500, scaled margins 100 and 200, boundary at 150 to 350, or 100 to 300 with Left
             * alignment.
             */
            public void calculate()
            {
                this.targetBoundaryTop = 0;
                this.targetBoundaryBottom = this.outerHeight;


                // Needs a boundary of nonzero height; otherwise the scale becomes infinite or NaN.
                double scale = this.outerHeight / (double)(this.sourceBoundaryBottom - this.sourceBoundaryTop);

                double sourceBoundaryLength = (this.sourceBoundaryRight - this.sourceBoundaryLeft);
                double targetBoundaryLength = sourceBoundaryLength * scale;

                double rightToLeftRatio;
                double B;
                double leftBoundaryLength;
                double A;
                double rightBoundaryLength;
                // The drawable's width in target pixels; the horizontal margins around the
                // boundary are what it exceeds the boundary by.
                double targetImageWidth = this.innerWidth * scale;

                if (this.innerWidth == this.sourceBoundaryRight)
                {
                    //We're aligned along the right edge of the image, so there is no right margin:
                    //an unbounded ratio makes B zero and gives all of the leftover horizontal
                    //space to the left margin.
                    rightToLeftRatio = Double.POSITIVE_INFINITY;
                }
                else {
                    // Ratio of the drawable's left margin to its right margin outside the
                    // boundary, in source pixels; left 50 and right 100 give 0.5.
                    rightToLeftRatio = sourceBoundaryLeft / (double)(this.innerWidth - this.sourceBoundaryRight);
                }

                // B is the scaled right margin: the scaled image width left over after the
                // boundary, split by the ratio. Example: scale 2, image 200 wide, boundary 120
                // wide, ratio 1 gives B = 40, and the rest, 40, is the left margin.
                B = (targetImageWidth - targetBoundaryLength) / (1 + rightToLeftRatio);
                // The scaled left margin, which is also the boundary's left edge measured from the
                // image's left edge.
                leftBoundaryLength = (targetImageWidth - targetBoundaryLength) - B;

                // The boundary's right edge measured from the image's left edge.
                rightBoundaryLength =  targetImageWidth - B;

                // Left edge of the image when centred; negative when the image is wider than the
                // area, so it overflows equally on both sides.
                A = (this.outerWidth - targetImageWidth) / 2.0;
                // Rounding right up and left down widens the boundary by up to a pixel instead of
                // cutting into it.
                this.targetBoundaryRight = (int)Math.ceil(A + rightBoundaryLength);
                this.targetBoundaryLeft = (int)Math.floor(A + leftBoundaryLength);

                // Shifting by the centring offset moves the image's left edge to about 0 for Left,
                // or its right edge to about the outer width for Right.
                int offset = (int)Math.ceil((this.outerWidth - targetImageWidth) / 2.0);
                // An image as wide as or wider than the area stays centred whatever the alignment.
                if (targetImageWidth < this.outerWidth){
                    if (this.alignment == HorizontalAlignment.Left) {
                        this.targetBoundaryLeft -= offset;
                        this.targetBoundaryRight -= offset;
                    }
                    else if (this.alignment == HorizontalAlignment.Right) {
                        this.targetBoundaryLeft += offset;
                        this.targetBoundaryRight += offset;
                    }
                }
            }
        }
        PointCalculator pointCalculator = new PointCalculator();
        // Working on a clone leaves the current mPositioning untouched; the copy keeps the inputs
        // and only its target and derived fields are changed.
        PositioningDetails suggestedDetails = mPositioning.clone();
        // Width-to-height ratio of the boundary; comparing it with the offered area's ratio
        // decides which axis the boundary fills.
        double sourceAspect = (double)(mPositioning.sourceBoundaryRight - mPositioning.sourceBoundaryLeft) / (double)(mPositioning.sourceBoundaryBottom - mPositioning.sourceBoundaryTop);

        double targetAspect = (double)forWidth/(double)forHeight;

        if (getTag() != null && getTag().equals("debugme"))
        {
            Log.d("debug", "- Debug marker -");
        }

        // A relatively wider area makes height the limiting axis: the boundary fills the full
        // height and is placed horizontally.
        if (targetAspect > sourceAspect) /*target area is wider than our picture*/
        {
            pointCalculator.sourceBoundaryLeft = mPositioning.sourceBoundaryLeft;
            pointCalculator.sourceBoundaryRight = mPositioning.sourceBoundaryRight;

            pointCalculator.sourceBoundaryTop = mPositioning.sourceBoundaryTop;
            pointCalculator.sourceBoundaryBottom = mPositioning.sourceBoundaryBottom;

            pointCalculator.outerHeight = forHeight;
            pointCalculator.outerWidth = forWidth;

            pointCalculator.innerHeight = mPositioning.innerHeight;
            pointCalculator.innerWidth = mPositioning.innerWidth;

            pointCalculator.alignment = mPositioning.alignmentHorizontal;

            pointCalculator.calculate();

            suggestedDetails.targetBoundaryTop = pointCalculator.targetBoundaryTop;
            suggestedDetails.targetBoundaryBottom = pointCalculator.targetBoundaryBottom;


            suggestedDetails.targetBoundaryLeft = pointCalculator.targetBoundaryLeft;
            suggestedDetails.targetBoundaryRight = pointCalculator.targetBoundaryRight;
        }
        else /*target area is taller than our picture */
        {

            // Every vertical quantity is fed in as horizontal and the reverse, so the same
            // calculator fills the width and places the boundary vertically.
            pointCalculator.sourceBoundaryLeft = mPositioning.sourceBoundaryTop;
            pointCalculator.sourceBoundaryRight = mPositioning.sourceBoundaryBottom;

            pointCalculator.sourceBoundaryTop = mPositioning.sourceBoundaryLeft;
            pointCalculator.sourceBoundaryBottom = mPositioning.sourceBoundaryRight;

            pointCalculator.outerHeight = forWidth;
            pointCalculator.outerWidth = forHeight;

            pointCalculator.innerHeight = mPositioning.innerWidth;
            pointCalculator.innerWidth = mPositioning.innerHeight;

            // Maps Top, Middle, Bottom to Left, Middle, Right by ordinal, relying on both enums
            // listing their values in matching order.
            pointCalculator.alignment = HorizontalAlignment.values()[mPositioning.alignmentVertical.ordinal()];

            pointCalculator.calculate();

            // Swaps the results back: the calculator's left and right are vertical positions here,
            // and its top and bottom span the full width.
            suggestedDetails.targetBoundaryTop = pointCalculator.targetBoundaryLeft;
            suggestedDetails.targetBoundaryBottom = pointCalculator.targetBoundaryRight;
            suggestedDetails.targetBoundaryLeft = pointCalculator.targetBoundaryTop;
            suggestedDetails.targetBoundaryRight = pointCalculator.targetBoundaryBottom;
        }

        suggestedDetails.outerWidth = forWidth;
        suggestedDetails.outerHeight = forHeight;

        // Taken from the rounded edges, so it can differ slightly from the calculator's exact
        // scale; getChildMeasureSpecs and onLayout compute the same ratio again.
        suggestedDetails.scaleFactor = (suggestedDetails.targetBoundaryRight - suggestedDetails.targetBoundaryLeft) / (double)(suggestedDetails.sourceBoundaryRight - suggestedDetails.sourceBoundaryLeft);

        // Scaled drawable size capped by the offered area; onMeasure uses it as the shrunken size
        // under AT_MOST.
        suggestedDetails.targetImageWidth = Math.min(suggestedDetails.outerWidth, (int)(suggestedDetails.scaleFactor * suggestedDetails.innerWidth));
        suggestedDetails.targetImageHeight = Math.min(suggestedDetails.outerHeight, (int)(suggestedDetails.scaleFactor * suggestedDetails.innerHeight));

        return suggestedDetails;
    }

    //helper method
    protected ChildMeasurementInfo getChildMeasureSpecs(View v) {
        // Works out a child's box in this layout's coordinates edge by edge, clamps it inside the
        // layout, measures the child to that size and returns the box for layout.
        ChildMeasurementInfo measurementInfo = new ChildMeasurementInfo();
        LayoutParams params = (LayoutParams)v.getLayoutParams();

        int left;
        int top;
        int right;
        int bottom;

        // Same ratio as scaleFactor: target pixels per source pixel. For each edge, alignment to a
        // sibling this layout holds wins over boundary alignment, which wins over pixel alignment,
        // which wins over image alignment. With none set, the edge follows the layout's own edge.
        // Pixel values are source-image coordinates.
        double scale = (double)(mPositioning.targetBoundaryRight - mPositioning.targetBoundaryLeft) / (double)(mPositioning.sourceBoundaryRight - mPositioning.sourceBoundaryLeft);
        // A sibling edge counts only when its flag is set and getSiblingEdge finds a direct child
        // with that id; otherwise the next rule applies. Example for pixel alignment: scale 2,
        // source boundary left 50, target boundary left 100, pixelLeft 75 give left 150, while
        // image alignment gives 100 - 50 * 2 = 0.
        Integer siblingLeft = params.alignSiblingLeft ? getSiblingEdge(params.siblingIdLeft, params.alignLeftToSibling) : null;
        Integer siblingRight = params.alignSiblingRight ? getSiblingEdge(params.siblingIdRight, params.alignRightToSibling) : null;
        Integer siblingTop = params.alignSiblingTop ? getSiblingEdge(params.siblingIdTop, params.alignTopToSibling) : null;
        Integer siblingBottom = params.alignSiblingBottom ? getSiblingEdge(params.siblingIdBottom, params.alignBottomToSibling) : null;

        //Determine what the left edge of the view should be
        if (siblingLeft != null)
            left = siblingLeft;
        else if (params.alignBoundaryLeft)
            left = mPositioning.targetBoundaryLeft;
        else if (params.alignPixelLeft)
            left = (int)(((params.pixelLeft - mPositioning.sourceBoundaryLeft) * scale)) + mPositioning.targetBoundaryLeft;
        else if (params.alignImageLeft)
            left = (int)(mPositioning.targetBoundaryLeft - (mPositioning.sourceBoundaryLeft * scale));
        else
            left = 0;

        //Determine what the right edge of the view should be
        if (siblingRight != null)
            right = siblingRight;
        else if (params.alignBoundaryRight)
            right = mPositioning.targetBoundaryRight;
        else if (params.alignPixelRight)
            right = (int)Math.ceil(((params.pixelRight - mPositioning.sourceBoundaryLeft) * scale)) + mPositioning.targetBoundaryLeft;
        else if (params.alignImageRight)
            right = (int)Math.ceil(mPositioning.targetBoundaryRight + ((mPositioning.innerWidth - mPositioning.sourceBoundaryRight) * scale));
        else
            right = getMeasuredWidth();

        //Determine what the top edge of the view should be
        if (siblingTop != null)
            top = siblingTop;
        else if (params.alignBoundaryTop)
            top = mPositioning.targetBoundaryTop;
        else if (params.alignPixelTop)
            top = (int)( ((params.pixelTop - mPositioning.sourceBoundaryTop) * scale)) + mPositioning.targetBoundaryTop;
        else if (params.alignImageTop)
            top = (int)(mPositioning.targetBoundaryTop - (mPositioning.sourceBoundaryTop * scale));
        else
            top = 0;

        //Determine what the bottom edge of the view should be
        if (siblingBottom != null)
            bottom = siblingBottom;
        else if (params.alignBoundaryBottom)
            bottom = mPositioning.targetBoundaryBottom;
        else if (params.alignPixelBottom)
            bottom = (int)Math.ceil( ((params.pixelBottom - mPositioning.sourceBoundaryTop) * scale)) + mPositioning.targetBoundaryTop;
        else if (params.alignImageBottom)
            bottom = (int)Math.ceil((mPositioning.targetBoundaryBottom + ((mPositioning.innerHeight - mPositioning.sourceBoundaryBottom) * scale)));
        else
            bottom = getMeasuredHeight();

        //Finalize the positions of the left and top edges. We give preference to pushing it right/down if
        //we can't naturally place it there. Any leftover horizontal/vertical space is given to/taken
        //from the right and bottom edges.
        left = Math.max(left, 0);
        // An edge left of or above the layout, such as an image edge overflowing the view, is
        // pulled in to 0.
        top = Math.max(top, 0);

        //Maximum right edge is assuming that left is already finalized,
        //and we don't adjust if it would make the right edge further left than the left edge.
        right = Math.max(left, Math.min(right, getMeasuredWidth()));
        // Right and bottom are capped at the measured size but never fall below left or top, so an
        // inverted box collapses to zero width or height.
        bottom = Math.max(top, Math.min(bottom, getMeasuredHeight()));

        // measureChild still combines these specs with this layout's padding and the child's own
        // width and height through ViewGroup.getChildMeasureSpec, so the measured size can differ
        // from the box, while layoutChild places the child in the full box.
        measurementInfo.widthMeasureSpec = MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY);
        measurementInfo.heightMeasureSpec = MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY);

        measureChild(v, measurementInfo.widthMeasureSpec, measurementInfo.heightMeasureSpec);

        measurementInfo.left = left;
        measurementInfo.top = top;
        measurementInfo.right = right;
        measurementInfo.bottom = bottom;

        return measurementInfo;

    }

    //helper method
    protected Integer getSiblingEdge(int siblingId, LayoutParams.AlignmentLocation location)
    {
        // findViewById also searches deeper descendants, so the parent check limits matches to
        // direct children; a missing or nested view yields null and the caller falls back to the
        // next rule.
        View sibling = findViewById(siblingId);
        if (sibling == null || sibling.getParent() != this)
            return null;

        // The sibling's box from this measure pass, or measured now, as layoutChild does.
        ChildMeasurementInfo box = mMeasuredChildren.containsKey(sibling) ? mMeasuredChildren.get(sibling) : getChildMeasureSpecs(sibling);
        // Any location other than Left, Top or Right reads the bottom edge. A sibling not yet in
        // the map is measured here and measured again when the onMeasure loop reaches it.
        switch (location)
        {
            case Left: return box.left;
            case Top: return box.top;
            case Right: return box.right;
            default: return box.bottom;
        }
    }

    /**
     * Computes the box on the spot for a child missing from the map, such as one added after the
     * last measure pass; either way mMeasuredChildren must exist, so onMeasure must have run once.
     */
    protected void layoutChild(View v)
    {
        ChildMeasurementInfo measured;

        //Grab the previously-determined positioning information, or determine it now if it's not available
        if (mMeasuredChildren.containsKey(v))
        {
            measured = mMeasuredChildren.get(v);
        }
        else
        {
            measured = getChildMeasureSpecs(v);
        }

        //finally, layout the view in the previously-determined position
        v.layout(measured.left, measured.top, measured.right, measured.bottom);
    }

    /**
     * Positions the drawable through the ImageView's matrix so the source boundary lands on the
     * target boundary, then places the other children in their measured boxes.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (mImageView!=null)
        {

            // One factor from the horizontal boundary widths serves both axes, so the drawable
            // keeps its aspect ratio.
            double scale = (double)(mPositioning.targetBoundaryRight - mPositioning.targetBoundaryLeft) / (double)(mPositioning.sourceBoundaryRight - mPositioning.sourceBoundaryLeft);

            Matrix imageMtx = new Matrix();
            // Translating first moves the boundary's top-left corner onto the target corner;
            // scaling about that corner then stretches the rest. Example: source left 50, target
            // left 100, scale 2: source x 0 goes to 50 then to 0, and source x 150 goes to 200
            // then to 300.
            imageMtx.postTranslate(mPositioning.targetBoundaryLeft - mPositioning.sourceBoundaryLeft, mPositioning.targetBoundaryTop - mPositioning.sourceBoundaryTop);
            imageMtx.postScale((float)scale, (float)scale, mPositioning.targetBoundaryLeft, mPositioning.targetBoundaryTop );
            mImageView.setImageMatrix(imageMtx);

            // The ImageView covers the whole layout, so the matrix coordinates match this layout's
            // coordinates.
            mImageView.layout(0,0,r-l, b-t);
        }

        //Position all of the child views
        for (int i=0; i<getChildCount(); i++)
        {
            View v = getChildAt(i);

            //mImageView is a child, but we don't position it along with the other views.
            if (v!=mImageView)
                layoutChild(v);
        }

    }

    //Layout value types

    protected enum HorizontalAlignment
    {
        /**
         * Order matters: XML integers map to these by ordinal, and getTargetBoundaries maps
         * VerticalAlignment onto this enum by ordinal.
         */
        Left, Middle, Right;
    }

    protected enum VerticalAlignment
    {
        /**
         * Must stay parallel to HorizontalAlignment: Top pairs with Left and Bottom with Right.
         */
        Top, Middle, Bottom;
    }


    //Member classes

    protected class ChildMeasurementInfo
    {
        /**
         * A child's box in this layout's coordinates, computed during measure and later passed to
         * View.layout.
         */
        public int left;
        public int top;
        public int right;
        public int bottom;
        /**
         * The EXACTLY specs built from the box and given to measureChild.
         */
        public int widthMeasureSpec;
        public int heightMeasureSpec;
    }

    /**
     * Placement state shared by measuring, child positioning and the image matrix: inputs in
     * drawable pixels, results in view pixels.
     */
    public class PositioningDetails implements Cloneable
    {
        /**
         * Boundary rectangle in the drawable's own pixel coordinates, read from attributes.
         */
        public int sourceBoundaryTop = 0;
        public int sourceBoundaryBottom  = 0;
        public int sourceBoundaryLeft = 0;
        public int sourceBoundaryRight = 0;
        /**
         * Intrinsic size of the drawable.
         */
        public int innerWidth;
        public int innerHeight;
        /**
         * Size of the area the last placement was computed for.
         */
        public int outerWidth;
        public int outerHeight;
        /**
         * Boundary rectangle in this layout's coordinates after fitting; along the limiting axis
         * it spans the full outer size.
         */
        public int targetBoundaryTop;
        public int targetBoundaryBottom;
        public int targetBoundaryLeft;
        public int targetBoundaryRight;
        /**
         * Target boundary width over source boundary width.
         */
        public double scaleFactor;
        /**
         * Scaled drawable size, capped by the outer size.
         */
        public int targetImageWidth;
        public int targetImageHeight;
        /**
         * Written by setAttributes and read by getTargetBoundaries; copied by clone with every
         * other field.
         */
        HorizontalAlignment alignmentHorizontal;
        VerticalAlignment alignmentVertical;


        /**
         * A field-by-field copy suffices, since every field is a primitive or an enum constant.
         */
        @Override
        protected PositioningDetails clone() {
            try {
                return (PositioningDetails)super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Child params read from the child's XML: which rule places each edge, the sibling references
     * and whether to draw under the image.
     */
    public static class LayoutParams extends MarginLayoutParams {

        /* All left, top, right, and bottom alignments are within the layout bounds; they don't affect the image
           calculations made by this layout.

           Setting underImage to true causes this view to be placed under the image itself in the drawing
           order. This allows for the use of alpha transparency backgrounds, image-based backgrounds, and so on.
         */

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Falls back to the ImageFitterLayout_LayoutParams_defaults style;
            // getChildMeasureSpecs ignores the margins the superclass reads.
            TypedArray arr = c.obtainStyledAttributes(attrs, R.styleable.ImageFitterLayout_LayoutParams, 0, R.style.ImageFitterLayout_LayoutParams_defaults);
            alignParentTop = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignParentTop, false);
            alignParentBottom = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignParentBottom, false);
            alignParentLeft = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignParentLeft, false);
            alignParentRight = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignParentRight, false);
            alignImageTop = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignImageTop, false);
            alignImageBottom = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignImageBottom, false);
            alignImageLeft = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignImageLeft, false);
            alignImageRight= arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignImageRight, false);
            alignBoundaryTop= arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignBoundaryTop, false);
            alignBoundaryLeft= arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignBoundaryLeft, false);
            alignBoundaryBottom= arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignBoundaryBottom, false);
            alignBoundaryRight= arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignBoundaryRight, false);
            alignPixelTop= arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignPixelTop, false);
            alignPixelLeft= arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignPixelLeft, false);
            alignPixelBottom= arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignPixelBottom, false);
            alignPixelRight = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignPixelRight, false);
            // Coordinates in the drawable's own pixel space, compared against the source boundary
            // in getChildMeasureSpecs.
            pixelLeft = arr.getDimensionPixelOffset(R.styleable.ImageFitterLayout_LayoutParams_layout_leftAtPixel, 0);
            pixelTop= arr.getDimensionPixelOffset(R.styleable.ImageFitterLayout_LayoutParams_layout_topAtPixel, 0);
            pixelRight= arr.getDimensionPixelSize(R.styleable.ImageFitterLayout_LayoutParams_layout_rightAtPixel, 0);
            pixelBottom= arr.getDimensionPixelSize(R.styleable.ImageFitterLayout_LayoutParams_layout_bottomAtPixel, 0);
            // Consulted in onFinishInflate, and only for the leading run of children.
            underImage = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_underImage, false);

            alignSiblingLeft = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignSiblingLeft, false);
            alignSiblingTop = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignSiblingTop, false);
            alignSiblingRight = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignSiblingRight, false);
            alignSiblingBottom = arr.getBoolean(R.styleable.ImageFitterLayout_LayoutParams_layout_alignSiblingBottom, false);

            // An absent id attribute gives -1; an id only matters when the matching alignSibling
            // flag is set.
            siblingIdLeft = arr.getResourceId(R.styleable.ImageFitterLayout_LayoutParams_layout_leftAlignToSiblingId, -1);
            siblingIdTop = arr.getResourceId(R.styleable.ImageFitterLayout_LayoutParams_layout_topAlignToSiblingId, -1);
            siblingIdRight = arr.getResourceId(R.styleable.ImageFitterLayout_LayoutParams_layout_rightAlignToSiblingId, -1);
            siblingIdBottom = arr.getResourceId(R.styleable.ImageFitterLayout_LayoutParams_layout_bottomAlignToSiblingId, -1);

            // Which edge of the sibling to copy, by AlignmentLocation ordinal; each defaults to
            // the same side as the edge being set.
            alignLeftToSibling= AlignmentLocation.values()[arr.getInteger(R.styleable.ImageFitterLayout_LayoutParams_layout_leftAlignToSiblingAt, AlignmentLocation.Left.ordinal())];
            alignTopToSibling= AlignmentLocation.values()[arr.getInteger(R.styleable.ImageFitterLayout_LayoutParams_layout_topAlignToSiblingAt, AlignmentLocation.Top.ordinal())];
            alignRightToSibling= AlignmentLocation.values()[arr.getInteger(R.styleable.ImageFitterLayout_LayoutParams_layout_rightAlignToSiblingAt, AlignmentLocation.Right.ordinal())];
            alignBottomToSibling= AlignmentLocation.values()[arr.getInteger(R.styleable.ImageFitterLayout_LayoutParams_layout_bottomAlignToSiblingAt, AlignmentLocation.Bottom.ordinal())];

            arr.recycle();
        }

        /**
         * Params built in code start with every alignment flag false, so the child fills the whole
         * layout.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Converted params likewise carry no alignment flags or sibling references.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source)
        {
            super(source);
            throw new UnsupportedOperationException("Sorry, but ImageFitterLayout.LayoutParams has no copy constructor implemented.");
        }

        public boolean alignParentTop = false;
        public boolean alignParentBottom = false;
        public boolean alignParentLeft = false;
        public boolean alignParentRight = false;

        public boolean alignImageTop = false;
        public boolean alignImageBottom = false;
        public boolean alignImageLeft = false;
        public boolean alignImageRight = false;

        public boolean alignBoundaryTop = false;
        public boolean alignBoundaryBottom = false;
        public boolean alignBoundaryLeft = false;
        public boolean alignBoundaryRight = false;

        public boolean alignPixelTop = false;
        public boolean alignPixelBottom = false;
        public boolean alignPixelLeft = false;
        public boolean alignPixelRight = false;

        public boolean alignSiblingLeft = false;
        public boolean alignSiblingTop= false;
        public boolean alignSiblingBottom= false;
        public boolean alignSiblingRight= false;

        /**
         * Defaults for params not built from XML; unlike the XML path, an unset id here is 0.
         */
        public int siblingIdLeft = 0;
        public int siblingIdTop = 0;
        public int siblingIdRight = 0;
        public int siblingIdBottom = 0;


        public AlignmentLocation alignLeftToSibling = AlignmentLocation.Left;
        public AlignmentLocation alignTopToSibling = AlignmentLocation.Top;
        public AlignmentLocation alignRightToSibling = AlignmentLocation.Right;
        public AlignmentLocation alignBottomToSibling = AlignmentLocation.Bottom;


        /**
         * Order must match the integer values of the AlignToSiblingAt attributes, which are used
         * as ordinals.
         */
        enum AlignmentLocation {Left, Top, Right, Bottom}

        public boolean underImage;


        /**
         * Each is read only when the matching alignPixel flag is set.
         */
        public int pixelLeft = 0;
        public int pixelTop = 0;
        public int pixelRight = 0;
        public int pixelBottom = 0;

    }
}

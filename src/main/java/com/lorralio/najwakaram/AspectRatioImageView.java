package com.lorralio.najwakaram;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A rectangular ImageView that resizes itself based on the dimensions of its
 * contained Drawable to achieve constant aspect ratio. If necessary, the view
 * will be proportionally scaled down to fit the view specified in
 * <code>referenceViewId</code>.
 * 
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Tells whether to use the width component if scaling the view.
	 */
	private final boolean useWidth;
	
	/**
	 * Tells whether to use the height component if scaling the view.
	 */
	private final boolean useHeight;
	
	/**
	 * The View whose size limit this AspectRatioImageView, if any. Set to -1 if no reference view.
	 */
	private final int referenceViewId;

	/**
	 * Multiplier to be applied to the reference view's width when resizing.
	 */
	private final double widthRatio;

	/**
	 * Multiplier to be applied to the reference view's height when resizing.
	 */
	private final double heightRatio;
	
	/**
	 * Inflation constructor; it passes style 0, so only attributes set on the view or its theme
	 * apply.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray attrArray =
				context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		final int scaleDirections = attrArray.getInt(R.styleable.AspectRatioImageView_scaleDirections, 0);
		// Bit mask: 1 scales by width, 2 by height, 3 by both, 0 leaves ImageView's own measuring.
		this.useWidth = (scaleDirections & 1) == 1;
		this.useHeight = (scaleDirections & 2) == 2;
		// NO_ID means no reference view and turns off the size cap in onMeasure.
		this.referenceViewId = attrArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		// Both ratios default to 1, and with both at 1 the reference view is never looked up.
		this.widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		attrArray.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    
	    final int hSpacing = this.getPaddingLeft() + this.getPaddingRight();
	    final int vSpacing = this.getPaddingTop() + this.getPaddingBottom();
	    final double maxWidth;
	    final double maxHeight;
	    
	    // Content size: the spec size minus padding. Padding is added back after scaling.
	    double width = widthSize - hSpacing;
	    double height = heightSize - vSpacing;
	    
	    // A cap applies only with a reference id and at least one ratio other than 1.
	    if (this.referenceViewId == View.NO_ID || (this.widthRatio == 1 && this.heightRatio == 1)) {
	    	// No explicit dimension cap provided.
	    	maxWidth = -1;
	    	maxHeight = -1;
	    } else {
	    	// Get maximum dimensions if reference view is an ancestor.
	    	maxWidth = getAncestorLimit(true, hSpacing);
	    	maxHeight = getAncestorLimit(false, vSpacing);	    	
	    	// Only a positive limit caps the size. The -1 returned when no ancestor matches leaves
	    	// the spec size as is.
	    	if (maxWidth > 0 && width > maxWidth) {
	    		width = maxWidth;
	    	}
	    	if (maxHeight > 0 && height > maxHeight) {
	    		height = maxHeight;
	    	}
	    }
	    
	    // Update dimensions if possible.
	    final Drawable drawable = this.getDrawable();
	    if (drawable == null) {
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    } else if (this.useWidth && this.useHeight) {
	    	final double drawableWidth = drawable.getIntrinsicWidth();
	    	final double drawableHeight = drawable.getIntrinsicHeight();
	    	// A drawable with no intrinsic size reports -1, so non-positive sizes fall back to
	    	// default measuring.
	    	if (drawableWidth > 0 && drawableHeight > 0) {
	    		// This is the largest scale at which both sides fit. Example: content 300x400 and
	    		// drawable 100x200 give ratios 3 and 2, so fitRatio is 2 and the content is
	    		// 200x400. Adding 0.5 before the int cast rounds to the nearest pixel.
	    		final double fitRatio = Math.min(Math.abs(width / drawableWidth),
	    				Math.abs(height / drawableHeight));
	    		final int finalWidth = (int) (((fitRatio * drawableWidth) + 0.5)) + hSpacing;
	    		final int finalHeight = (int) (((fitRatio * drawableHeight) + 0.5)) + vSpacing;
	    		super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
	    				MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
	    	} else {
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    } else if (this.useWidth) {
	    	final double drawableWidth = drawable.getIntrinsicWidth();
	    	if (drawableWidth > 0) {
	    		// Width-only keeps the incoming width spec, or the capped width, and fixes the
	    		// height. Example: content width 300 and drawable 150x100 give ratio 2, so the
	    		// height is 200 plus vSpacing.
	    		final double fitRatio = width / drawableWidth;
		    	final int finalHeight = (int) (((fitRatio * drawable.getIntrinsicHeight()) + 0.5))
		    			+ vSpacing;
		    	super.onMeasure(width < widthSize - hSpacing
		    			? MeasureSpec.makeMeasureSpec((int) (width + 0.5) + hSpacing, MeasureSpec.EXACTLY)
		    			: widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
	    	} else {
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    } else if (this.useHeight) {
	    	final double drawableHeight = drawable.getIntrinsicHeight();
	    	if (drawableHeight > 0) {
	    		// Mirrors the width-only case: the height spec, or the capped height, is kept and
	    		// the width follows the drawable's proportion.
	    		final double fitRatio = height / drawableHeight;
		    	final int finalWidth = (int) (((fitRatio * drawable.getIntrinsicWidth()) + 0.5)) + hSpacing;
		    	super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
		    			height < heightSize - vSpacing
		    			? MeasureSpec.makeMeasureSpec((int) (height + 0.5) + vSpacing, MeasureSpec.EXACTLY)
		    			: heightMeasureSpec);
	    	} else {
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    } else {
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
	
	/**
	 * Searches up the view hierarchy until it finds the reference view and then calculates an absolute limit.
	 * @param forWidth true for width, false for height.
	 * @param padding The current padding for the specified dimension.
	 * @return The computed limit.
	 */
	private double getAncestorLimit(final boolean forWidth, final int padding) {
		// Only ancestors are searched. A reference view anywhere else yields -1.
		ViewParent nextParent = this.getParent();
		
		View nextView;
		// The top of the hierarchy may be a ViewParent that is not a View.
		while (nextParent instanceof View) {
			nextView = (View) nextParent;
			// The search stops at the first ancestor whose id matches.
			if (nextView.getId() == this.referenceViewId) {
    			final ViewGroup.LayoutParams layoutParams = nextView.getLayoutParams();
    			if (layoutParams != null) {
        			final double ratio = forWidth ? this.widthRatio : this.heightRatio;
    				final double limit;
    				if (forWidth) {
    					final int refMeasuredWidth = nextView.getMeasuredWidth();
    					final int refFixedWidth = layoutParams.width;
        				// A positive layout size wins. MATCH_PARENT and WRAP_CONTENT are negative,
        				// so the measured size is used instead, which may still hold an earlier
        				// pass's value or 0. Example: width 400, ratio 0.5 and padding 20 give a
        				// limit of 180.
        				final int referenceWidth = refFixedWidth > 0 ? refFixedWidth : refMeasuredWidth;
        				limit = (referenceWidth * ratio) - padding;
    				} else {
    					final int refMeasuredHeight = nextView.getMeasuredHeight();
    					final int refFixedHeight = layoutParams.height;
        				final int referenceHeight = refFixedHeight > 0 ? refFixedHeight : refMeasuredHeight;
        				limit = (referenceHeight * ratio) - padding;
    				}
    				return limit;
    			}
    			// A matching ancestor without layout params ends the search with -1; it does not
    			// look further up.
    			break;	    			
    		}
			nextParent = nextView.getParent();
		}
		// -1 means no limit.
		return -1;
	}
}

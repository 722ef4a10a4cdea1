/*
 * An ImageView that sizes itself from its drawable's aspect ratio. The constructor reads the
 * adjust flags, ratios and ancestor id from XML attributes into final fields, and onMeasure uses
 * them on every measure pass. onMeasure starts from the spec sizes minus padding and, if an
 * ancestor id is set, can shrink them to a fraction of that ancestor's size. It then replaces one
 * or both specs with EXACTLY sizes scaled from the drawable's intrinsic dimensions before handing
 * them to ImageView.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final int ancestorId;
	/**
	 * Fractions of the ancestor's width and height. They are consulted only when ancestorId is set
	 * and at least one of them differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final boolean adjustHeight;
	private final boolean adjustWidth;

	/**
	 * Used by layout inflation; it delegates with defStyle 0.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// The array must be recycled once it has been read.
		TypedArray b = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// adjust holds bit flags: 1 for width, 2 for height
		adjustWidth = (b.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		// For example, adjust=3 gives 3&1=1 and 3&2=2, so both flags are set.
		adjustHeight = (b.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// No ancestorId means no ancestor limit. Both ratios default to 1.0.
		ancestorId = b.getResourceId(R.styleable.AspectRatioImageView_ancestorId, View.NO_ID);
		widthRatio = b.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = b.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        b.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int wVal = MeasureSpec.getSize(widthMeasureSpec);
		int hVal = MeasureSpec.getSize(heightMeasureSpec);
	
		int padding = this.getPaddingLeft() + this.getPaddingRight();
		int vPadding = this.getPaddingTop() + this.getPaddingBottom();

		// The spec mode is not consulted, so an AT_MOST or UNSPECIFIED size is used as the limit
		// just as an EXACTLY size is.
		double maxWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - padding;
		double maxHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - vPadding;
				
		// Limit the available size by a fraction of the given ancestor's size
		if ((ancestorId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			// The walk ends at the window's root, whose parent is no View
			View parent = this.getParent() instanceof View ? (View) this.getParent() : null;
			
			// The walk stops at the nearest ancestor with a matching id.
			while (parent != null)
			{
				if (parent.getId() == ancestorId)
				{
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null)
					{
						double maxParentWidth;
						double maxParentHeight;
	
						// Only a positive fixed size from the params is used directly.
						// MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
						// ancestor's last measured size. For example, width 400, ratio 0.5 and
						// padding 20 give 180.
						if (params.width > 0) {
							maxParentWidth = (double)params.width * widthRatio - padding;
						}
						else {
							maxParentWidth =  (double)parent.getMeasuredWidth() * widthRatio - padding;
						}
						
						if (params.height > 0) {
							maxParentHeight = (double)params.height * heightRatio - vPadding;
						}
						else {
							maxParentHeight =  (double)parent.getMeasuredHeight() * heightRatio - vPadding;
						}
						
						// A cap is applied only when it is positive and smaller. For instance, an
						// unmeasured ancestor yields 0*ratio-padding, and that cap is ignored.
						maxHeight = ((maxParentHeight > 0) && (maxHeight > maxParentHeight)) ? maxParentHeight : maxHeight;
						maxWidth = ((maxParentWidth > 0) && (maxWidth > maxParentWidth)) ? maxParentWidth : maxWidth;
					}
					// The walk stops here even when params is null, leaving the limits uncapped.
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable drawable = this.getDrawable();
		if (drawable != null)
		{
		  	if (adjustWidth && adjustHeight)
		  	{
				double imWidth = (double) drawable.getIntrinsicWidth();
				double imHeight = (double)drawable.getIntrinsicHeight();
				// getIntrinsicWidth/Height return -1 for drawables without a size, and in that
				// case the specs stay unchanged.
				if ((imWidth > 0.0) && (imHeight > 0.0))
				{
					// The image is fitted inside the box. For example, a 300x300 box and a 100x50
					// image give min(3, 6)=3, so the result is 300x150 plus padding.
					double scale = Math.min(Math.abs(maxWidth/imWidth), Math.abs(maxHeight/imHeight));
					// Adding .5 before the int cast rounds to the nearest pixel.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(imWidth * scale  + .5) + padding, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(imHeight * scale  + .5) + vPadding, MeasureSpec.EXACTLY);
				}
	  		}
		  	else if (adjustWidth)
		  	{
		  		double imWidth = (double) drawable.getIntrinsicWidth();
		  		if (imWidth > 0)
		  		{
		  			double imHeight = (double) drawable.getIntrinsicHeight();
		  			heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)((imHeight * maxWidth / imWidth) + .5) + vPadding, MeasureSpec.EXACTLY);
		  		}
		  	}
		  	else if (adjustHeight)
		  	{
		  		double imHeight = (double) drawable.getIntrinsicHeight();
		  		if (imHeight > 0)
		  		{
		  			double imWidth = (double) drawable.getIntrinsicWidth();
		  			widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)((imWidth * maxHeight / imHeight) + .5) + padding, MeasureSpec.EXACTLY);
		  		}
	  		}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

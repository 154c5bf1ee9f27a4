/*
 * An ImageView whose measured size follows the aspect ratio of its drawable, on one or both axes
 * as chosen by a flag attribute. The available space can first be capped by a fraction of a chosen
 * ancestor's size. The constructor reads the attributes once into final fields. onMeasure then
 * works out the content size, applies any ancestor cap, and picks one of four branches. Each
 * branch hands ImageView.onMeasure either the original specs or EXACTLY specs built from the
 * drawable's intrinsic size.
 */
package com.mivorio.dev585695.app721998;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Bit 0x1 of aspectFollow: the measured height is derived from the width.
     */
    private final boolean heightFromWidth;
    /**
     * Bit 0x2 of aspectFollow: the width is derived from the height. With aspectFollow 3 both are
     * set, and the drawable is scaled to fit inside both dimensions.
     */
    private final boolean widthFromHeight;
    /**
     * Id of the ancestor the ratios refer to. View.NO_ID switches the ancestor cap off.
     */
    private final int ratioParentId;
    /**
     * Fraction of the ancestor's width, and below of its height, used as the cap. Unless at least
     * one ratio differs from 1, the cap is not applied even when an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Missing attributes fall back to View.NO_ID for the id and 1 for the ratios.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // bit 1: height follows width, bit 2: width follows height
        this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFollow,
                0) & 0x1) == 0x1;
        this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFollow,
                0) & 0x2) == 0x2;
        
        this.ratioParentId = a.getResourceId(
                R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        this.widthRatio = a.getFloat(
                R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(
                R.styleable.AspectRatioImageView_heightRatio, 1);
        // The values are already copied into the fields, so the TypedArray can go back to the
        // pool. It must not be read after this.
        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);

        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        
        // Content size is the spec size minus padding, whatever the spec mode, so an UNSPECIFIED
        // spec with size 0 gives a negative value here.
        double dWidth = (double)(View.MeasureSpec.getSize(widthMeasureSpec))
                - horizontalPadding;
        
        double dHeight = (double)(View.MeasureSpec.getSize(heightMeasureSpec))
                - verticalPadding;
        
        if(ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // walk up the ancestors to find the view the ratios refer to
            boolean stop = false;
            View parent = (View)getParent();
            // The loop ends when it reaches the line that sets parent to null. That happens after
            // the matching ancestor is processed, or when the chain reaches a parent that is not a
            // View.
            while(parent != null) {
                if(!stop) {
                    if(parent.getId() == ratioParentId) {
                        stop = true;
                        
                        final ViewGroup.LayoutParams rLayoutParams =
                                parent.getLayoutParams();
                        
                        if(rLayoutParams != null) {
                            double dMaxWidth;
                            double dMaxHeight;
                            
                            // Only a positive layout width is an explicit pixel size; MATCH_PARENT
                            // and WRAP_CONTENT are negative. For those the ancestor's measured
                            // width is used, which is 0 if it has not been measured yet. In that
                            // case dMaxWidth is not positive and no cap applies.
                            if(rLayoutParams.width > 0) {
                                // use the layout defined width
                                dMaxWidth = (double)(rLayoutParams.width)
                                        * widthRatio - horizontalPadding;
                            } else {
                                // use the measured width
                                dMaxWidth = (double) parent.getMeasuredWidth()
                                        * widthRatio - horizontalPadding;
                            }
                            
                            if(rLayoutParams.height > 0) {
                                // use the layout defined height
                                dMaxHeight = (double)(rLayoutParams.height)
                                        * heightRatio - verticalPadding;
                            } else {
                                // use the measured height
                                dMaxHeight = (double) parent.getMeasuredHeight()
                                        * heightRatio - verticalPadding;
                            }
                            
                            // The cap only shrinks. For example, ancestor width 1000, widthRatio
                            // 0.5 and padding 20 give dMaxWidth 480, so a content width of 700
                            // becomes 480.
                            if(dMaxWidth > 0 && dWidth > dMaxWidth) {
                                dWidth = dMaxWidth;
                            }
                            if(dMaxHeight > 0 && dHeight > dMaxHeight) {
                                dHeight = dMaxHeight;
                            }
                        }
                    } else {
                        ViewParent parentOfParent = parent.getParent();
                        if(parentOfParent != null
                                && parentOfParent instanceof View) {
                            parent = (View)parentOfParent;
                            continue;
                        }
                    }
                }
                
                // Reached after the match is handled or when the ancestor chain stops, which ends
                // the loop.
                parent = null;
            }
        }
        
        final Drawable d = this.getDrawable();
        if(d != null) {
            // Both flags: fit inside both axes. With intrinsic size 200x100 and content 400x300,
            // the factors are 2 and 3 and the smaller one, 2, is used. That gives 400x200 plus
            // padding; the +0.5 rounds to the nearest pixel.
            if(heightFromWidth && widthFromHeight) {
                final double dIntrinsicWidth = d.getIntrinsicWidth();
                final double dIntrinsicHeight = d.getIntrinsicHeight();
                
                // A drawable with no intrinsic size reports a non-positive value, so plain
                // ImageView measuring is used instead.
                if(dIntrinsicWidth > 0 && dIntrinsicHeight > 0) {
                    final double dXFactor = dWidth / dIntrinsicWidth;
                    final double dYFactor = dHeight / dIntrinsicHeight;
                    final double dScaleFactor = Math.min(Math.abs(dXFactor), Math.abs(dYFactor));
                    
                    measuredWidth = (int)(dIntrinsicWidth * dScaleFactor + 0.5)
                                + horizontalPadding;
                    measuredHeight = (int)(dIntrinsicHeight * dScaleFactor + 0.5)
                            + verticalPadding;
                    
                    
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(measuredWidth,
                            View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(measuredHeight,
                                    View.MeasureSpec.EXACTLY)
                            );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(heightFromWidth) {
                final double dIntrinsicWidth = d.getIntrinsicWidth();
                if(dIntrinsicWidth > 0) {
                    final double dIntrinsicHeight = d.getIntrinsicHeight();
                    
                    // Height follows width. A content width of 300 with a 200x100 drawable gives
                    // 300*100/200 = 150 plus vertical padding. The width spec is passed unchanged.
                    measuredHeight = (int)(dWidth * dIntrinsicHeight / dIntrinsicWidth + 0.5)
                            + verticalPadding;
                    
                    super.onMeasure(widthMeasureSpec,
                            View.MeasureSpec.makeMeasureSpec(measuredHeight,
                                    View.MeasureSpec.EXACTLY)
                            );
                    
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(widthFromHeight) {
                final double dIntrinsicHeight = d.getIntrinsicHeight();
                if(dIntrinsicHeight > 0) {
                    final double dIntrinsicWidth = d.getIntrinsicWidth();
                    
                    // The mirror of the height case: width is content height times the intrinsic
                    // width/height ratio, and the height spec is passed unchanged.
                    measuredWidth = (int)(dHeight * dIntrinsicWidth / dIntrinsicHeight + 0.5)
                            + horizontalPadding;
                    
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(measuredWidth,
                            View.MeasureSpec.EXACTLY),
                            heightMeasureSpec
                            );
                    
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No follow flag is set, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // we don't know one way or another, just let super handle it
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

/*
 * Robolectric tests that build AspectRatioImageView from attribute sets, give it a 200x100
 * drawable, put it in a FrameLayout measured at an exact size, and check the view's measured size.
 * measure() performs that whole setup and pass. The single test calls it three times with
 * different attributes, layout params and parent sizes, and each expected value follows from the
 * drawable's 2:1 ratio.
 */
package com.mivorio.dev585695.app721998;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView as a layout declares it, measured in a parent, in each of its modes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void measuresOneSideFromTheOtherAndFromTheAncestor() {
        // A 200x100 image, 300 wide: 150 high.
        View view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFollow, "heightFromWidth").build(),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 300, 1000);
        // Width 300 comes from MATCH_PARENT in a 300-wide parent; the 2:1 ratio then gives 300 / 2
        // = 150 high.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // 150 high: 300 wide.
        view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFollow, "widthFromHeight").build(),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1000, 150);
        // Height 150 comes from MATCH_PARENT in a 150-high parent, and the width follows as 150 ×
        // 2 = 300.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Both sides, within half of a 400x400 ancestor: 200x100 rather than 400x200.
        view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFollow, "heightFromWidth|widthFromHeight")
                .addAttribute(R.attr.ratioParent, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build(),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 400, 400);
        // Half of the 400x400 ancestor bounds the view at 200x200; keeping 2:1 inside that bound
        // gives 200x100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    /**
     * Returns the child after measuring, without a layout pass; parentWidth and parentHeight set
     * both the parent's layout params and its exact measure specs.
     */
    private View measure(android.util.AttributeSet attrs, int width, int height, int parentWidth, int parentHeight) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable image = new ShapeDrawable();
        // These intrinsic sizes supply the 2:1 ratio that every expected value is derived from.
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        FrameLayout parent = new FrameLayout(context);
        // The parent takes android.R.id.content so that a ratioParent of @android:id/content
        // resolves to it as the ancestor.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(parentWidth, parentHeight));
        parent.addView(view, new FrameLayout.LayoutParams(width, height));
        // EXACTLY specs fix the parent at parentWidth × parentHeight, and that size bounds the
        // child through its MATCH_PARENT or WRAP_CONTENT params.
        parent.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.EXACTLY));
        return view;
    }
}

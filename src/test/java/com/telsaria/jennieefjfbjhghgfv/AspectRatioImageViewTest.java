/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 (2:1) drawable under different
 * aspect-ratio attributes. Each test builds its attributes with Robolectric's attribute-set
 * builder and gets a laid-out view, through layOut or its own setup. It then compares the measured
 * width and height with sizes worked out from that 2:1 ratio. The last test puts the view in an
 * activity window, so the search for a named ancestor runs up to the window's root.
 */
package com.telsaria.jennieefjfbjhghgfv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Lays out a view showing a 200x100 drawable in a box 300 px wide inside a 400x400 ancestor
     * with the id android:id/content.
     */
    private static AspectRatioImageView layOut(int boxHeight, AttributeSet attrs) {
        // The id is set so that a ratioParent of "@android:id/content" resolves to this frame.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(ancestor.getContext(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // These intrinsic sizes give the 2:1 ratio that every expected size below is worked out
        // from.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        ancestor.addView(view, new FrameLayout.LayoutParams(300, boxHeight));
        // Measuring the ancestor EXACTLY at 400 on both axes makes it 400x400, which the
        // widthRatio cap depends on. The view itself is then measured against its 300 x boxHeight
        // layout params.
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        ancestor.measure(spec, spec);
        return view;
    }

    @Test
    public void heightFollowsWidth() {
        // With mode "1" the 300 px width is kept and the height follows the drawable: 300 * 100 /
        // 200 = 150.
        AspectRatioImageView view = layOut(300, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "1").build());
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fitsBoth() {
        // With mode "3" the 120 px height is the tighter limit, so the width becomes 120 * 200 /
        // 100 = 240, inside the 300 px box.
        AspectRatioImageView view = layOut(120, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "3").build());
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapShrinksIt() {
        AspectRatioImageView view = layOut(300, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "fit")
                .addAttribute(R.attr.ratioParent, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // Half the 400 px ancestor caps the width at 200, under the 300 px box.
        assertEquals(200, view.getMeasuredWidth());
        // The height then follows the capped width: 200 * 100 / 200 = 100.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void ancestorIdThatNoAncestorCarriesLeavesTheSpecAlone() {
        // setup() runs the activity through create, start and resume, so the view can be attached
        // to a real window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "fit")
                .addAttribute(R.attr.ratioParent, "@android:id/button1")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // In a window, the walk up from the view reaches the window's root.
        activity.setContentView(view);
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        // No ancestor carries button1, so there is no cap, and the result matches the uncapped
        // case: width 300, height 300 * 100 / 200 = 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}

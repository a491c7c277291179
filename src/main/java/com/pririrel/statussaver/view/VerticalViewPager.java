/*
 * ViewPager that pages vertically. A page transformer turns the horizontal slide into a vertical
 * one, and each touch event has x and y swapped before the base ViewPager sees it. Each swapped
 * value is scaled to the other axis's size, so vertical drags drive the base class's horizontal
 * paging logic.
 */
package com.pririrel.statussaver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer());
    }

    // Cancels the horizontal slide and moves the page vertically instead.
    public class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // The first line cancels the base class's horizontal offset. The second stacks pages
            // one view-height apart.
            view.setTranslationX(view.getWidth() * -position);
            view.setTranslationY(position * view.getHeight());
        }
    }

    // Swaps x and y so that vertical swipes are handled as horizontal ones.
    public final MotionEvent swapCoordinates(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Each coordinate is scaled to the other axis's length: on a 1080×1920 pager a touch at
        // (0, 480) becomes (270, 0).
        ev.setLocation(ev.getY()/height*width, ev.getX()/width*height);
        return ev;
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        swapCoordinates(ev);
        boolean intercepted = super.onInterceptTouchEvent(ev);
        // Swapped back so the event keeps its real coordinates when it is passed on to a child
        // that was not intercepted.
        swapCoordinates(ev);
        return intercepted;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        swapCoordinates(ev);
        return super.onTouchEvent(ev);
    }
}

/*
 * Restricts paging of a ViewPager: touch, interception and key events reach the base pager only
 * while swipeable is set, and touches also need the first page to be current.
 */
package net.garvotia.core.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * Un [ViewPager] ne permettant pas de swiper vers une card view
 */
class MapViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var swipeable: Boolean = false

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning false declines the gesture, so on any page but index 0 the pager cannot be
        // dragged.
        return if (swipeable && currentItem == 0) super.onTouchEvent(ev) else false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeable) super.onInterceptTouchEvent(ev) else false
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean {
        return if (swipeable) super.executeKeyEvent(event) else false

    }
}

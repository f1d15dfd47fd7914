/*
 * Turns on the WebView's built-in pinch zoom and gives it the touches while two fingers are down
 * or a zoomed page can still pan; otherwise the touches go back to the enclosing views. The touch
 * listener sorts each event by pointer count and walks up the parent chain to block interception.
 * It also disables the nearest SwipeRefreshLayout, keeping its earlier enabled state in a weak map
 * keyed by that layout, and restores it on lift or cancel. Zoom is judged from web.scale, and a
 * separate scroll listener holds unzoomed content at the origin.
 */
package com.bralerex.disp

import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.WeakHashMap

/**
 * Двупальцевый зум в WebView.
 * Во время жеста зума родители не перехватывают касания, а SwipeRefreshLayout отключается.
 */
object WebViewZoomHelper {

    private val swipeEnabledBeforeLock = WeakHashMap<SwipeRefreshLayout, Boolean>()

    fun enablePinchZoom(web: WebView) {
        web.settings.apply {
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
        }

        // Clears any earlier view transform, so zoom comes only from the WebView's own content
        // scale, with the pivot at the top-left corner.
        web.pivotX = 0f
        web.pivotY = 0f
        web.scaleX = 1f
        web.scaleY = 1f
        web.translationX = 0f
        web.translationY = 0f

        web.setOnTouchListener { v, ev ->
            val wv = v as WebView
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    applyTouchOwnership(wv, ev.pointerCount, startOfGesture = true)
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    applyTouchOwnership(wv, ev.pointerCount, startOfGesture = false)
                }
                MotionEvent.ACTION_MOVE -> {
                    applyTouchOwnership(wv, ev.pointerCount, startOfGesture = false)
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    // pointerCount still includes the finger being lifted, so one is subtracted;
                    // lifting one of two fingers leaves 1, which releases the touches unless the
                    // page is zoomed and can pan.
                    val left = (ev.pointerCount - 1).coerceAtLeast(0)
                    applyTouchOwnership(wv, left, startOfGesture = false)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    requestDisallowIntercept(wv, false)
                    unlockSwipeRefresh(wv)
                }
            }
            // Returning false leaves every event to the WebView's own handling, so its zooming and
            // scrolling still run.
            false
        }
    }

    /** Пока нет зума, прокрутка содержимого WebView сбрасывается в начало. */
    fun installContentScrollLock(web: WebView) {
        web.setOnScrollChangeListener { v, sx, sy, _, _ ->
            val wv = v as WebView
            if (isZoomed(wv)) return@setOnScrollChangeListener
            if (sx != 0 || sy != 0) wv.scrollTo(0, 0)
        }
    }

    fun resetScrollIfNotZoomed(web: WebView) {
        if (isZoomed(web)) return
        if (web.scrollX != 0 || web.scrollY != 0) web.scrollTo(0, 0)
    }

    /**
     * A scale of 1.02 or more counts as zoomed; at 1.01 the page is still treated as unzoomed.
     */
    fun isZoomed(web: WebView): Boolean = web.scale >= ZOOMED_EPS

    private fun applyTouchOwnership(web: WebView, pointerCount: Int, startOfGesture: Boolean) {
        when {
            pointerCount >= 2 -> {
                requestDisallowIntercept(web, true)
                lockSwipeRefresh(web)
            }
            pointerCount == 1 && isZoomed(web) && webCanPan(web) -> {
                requestDisallowIntercept(web, true)
                lockSwipeRefresh(web)
            }
            else -> {
                if (startOfGesture && pointerCount > 1) return
                requestDisallowIntercept(web, false)
                unlockSwipeRefresh(web)
            }
        }
    }

    private fun webCanPan(web: WebView): Boolean =
        web.canScrollHorizontally(1) ||
            web.canScrollHorizontally(-1) ||
            web.canScrollVertically(1) ||
            web.canScrollVertically(-1)

    private fun requestDisallowIntercept(view: View, disallow: Boolean) {
        var p: ViewParent? = view.parent
        while (p != null) {
            p.requestDisallowInterceptTouchEvent(disallow)
            p = p.parent
        }
    }

    private fun findSwipeRefresh(view: View): SwipeRefreshLayout? {
        var p: ViewParent? = view.parent
        while (p != null) {
            if (p is SwipeRefreshLayout) return p
            p = p.parent
        }
        return null
    }

    private fun lockSwipeRefresh(view: View) {
        val swr = findSwipeRefresh(view) ?: return
        // Only the first lock records the state, so the repeated locks from each MOVE event don't
        // overwrite the original value with false.
        if (!swipeEnabledBeforeLock.containsKey(swr)) {
            swipeEnabledBeforeLock[swr] = swr.isEnabled
        }
        swr.isEnabled = false
    }

    private fun unlockSwipeRefresh(view: View) {
        val swr = findSwipeRefresh(view) ?: return
        // With no recorded lock there is nothing to restore, and the removal makes a second unlock
        // do nothing.
        val prev = swipeEnabledBeforeLock.remove(swr) ?: return
        swr.isEnabled = prev
    }

    private const val ZOOMED_EPS = 1.02f
}

/*
 * Makes the window draw behind the system bars and pads the app bar and content so they stay clear
 * of them, and adds a badge view to a toolbar. Both inset listeners are installed before the
 * requestApplyInsets calls, so those calls run them against the current insets.
 */
package com.bralerex.disp

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.MaterialToolbar

fun Activity.setupSystemBars(appBar: View, content: View) {
    WindowCompat.setDecorFitsSystemWindows(window, false)

    ViewCompat.setOnApplyWindowInsetsListener(appBar) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        v.setPadding(v.paddingLeft, bars.top, v.paddingRight, v.paddingBottom)
        insets
    }

    // Captured once, outside the listener, so each inset pass adds the navigation bar height to
    // the original bottom padding rather than to the last result; 16 + 48 stays 64 on a repeat
    // pass instead of growing to 112.
    val start = content.paddingLeft
    val top = content.paddingTop
    val end = content.paddingRight
    val bottom = content.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
        val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        v.setPadding(start, top, end, bottom + nav.bottom)
        insets
    }

    appBar.requestApplyInsets()
    content.requestApplyInsets()
}

/** Бейдж в правой части панели приложения (добавляется один раз). */
fun MaterialToolbar.attachBrandMark() {
    if (findViewById<View>(R.id.toolbarLogoMark) != null) return
    val v = LayoutInflater.from(context).inflate(R.layout.view_toolbar_logo_mark, this, false)
    val lp = Toolbar.LayoutParams(
        Toolbar.LayoutParams.WRAP_CONTENT,
        Toolbar.LayoutParams.MATCH_PARENT,
    ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    addView(v, lp)
}

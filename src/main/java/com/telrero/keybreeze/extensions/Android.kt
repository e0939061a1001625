/*
 * Tints menu icons; maps a Boolean onto View visibility.
 */
package com.telrero.keybreeze.extensions

import android.support.annotation.ColorInt
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View

fun Menu.setTint(@ColorInt tint: Int) {
    (0 until size()).forEach { getItem(it).setTint(tint) }
}

fun MenuItem.setTint(@ColorInt tint: Int) {
    // mutate() stops the tint from reaching other drawables that share this icon's state.
    icon.mutate()
    DrawableCompat.setTint(icon, tint)
}

var View.visible: Boolean
  get() = visibility == View.VISIBLE
  set(value) {
      // false gives GONE, which also frees layout space.
      visibility = if (value) View.VISIBLE else View.GONE
  }

/*
 * Loads a drawable and tints it.
 */
package com.telrero.keybreeze.extensions

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes

fun Resources.getTintedDrawable(@DrawableRes id: Int, @ColorInt tintColor: Int): Drawable =
  getDrawable(id).apply {
      // Mutating first keeps the tint off other drawables loaded from the same resource.
      mutate()
      setTint(tintColor)
  }

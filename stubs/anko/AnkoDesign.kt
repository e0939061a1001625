// Stand-in for Anko's design module (org.jetbrains.anko.design): the one member the app calls.
@file:JvmName("AnkoDesign")
package org.jetbrains.anko.design

import android.support.design.widget.TextInputLayout
import android.view.ViewManager
import org.jetbrains.anko.ankoView
import org.jetbrains.anko.context

fun ViewManager.textInputLayout(init: TextInputLayout.() -> Unit): TextInputLayout =
    ankoView(TextInputLayout(context), init)

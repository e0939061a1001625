// Stand-in for Anko 0.10 (org.jetbrains.anko), which no registry here serves: only the members
// that the app calls, building real Android dialogs and views.
@file:JvmName("Anko")
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class AlertBuilder(val ctx: Context) {
    internal val builder = AlertDialog.Builder(ctx)

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
        positiveButton(ctx.getString(buttonTextResource), onClicked)

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun onCancelled(handler: (dialog: DialogInterface) -> Unit) {
        builder.setOnCancelListener { handler(it) }
    }

    fun build(): AlertDialog = builder.create()

    fun show(): AlertDialog = builder.show()
}

/**
 * The dialog's view here is a FrameLayout holding whatever dsl adds. Anko's customView adds no
 * such extra parent; it takes the first view dsl builds.
 */
fun AlertBuilder.customView(dsl: ViewManager.() -> Unit) {
    builder.setView(FrameLayout(ctx).apply(dsl))
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null) =
    AlertBuilder(this).apply {
        builder.setMessage(message)
        if (title != null) builder.setTitle(title)
        init?.invoke(this)
    }

fun Context.alert(message: Int, title: Int? = null, init: (AlertBuilder.() -> Unit)? = null) =
    alert(getText(message), title?.let { getText(it) }, init)

/**
 * Only builds the dialog, and takes no init block. Anko's indeterminateProgressDialog also shows
 * the dialog before returning it, so here the caller must call show.
 */
fun Context.indeterminateProgressDialog(message: CharSequence? = null, title: CharSequence? = null) =
    ProgressDialog(this).apply {
        isIndeterminate = true
        setMessage(message)
        setTitle(title)
    }

inline fun <reified T : Activity> Context.startActivity() = startActivity(Intent(this, T::class.java))

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)

var TextView.textResource: Int
    get() = throw UnsupportedOperationException("textResource is write-only")
    set(value) = setText(value)

var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource is write-only")
    set(value) = setImageResource(value)

var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("backgroundResource is write-only")
    set(value) = setBackgroundResource(value)

/** A vertical LinearLayout whose children can set their layout parameters with lparams. */
open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int, height: Int, init: LinearLayout.LayoutParams.() -> Unit): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

/** Runs init on the new view, then adds it to this view group, as Anko's DSL does. */
internal fun <T : View> ViewManager.ankoView(view: T, init: T.() -> Unit): T {
    view.init()
    (this as ViewGroup).addView(view)
    return view
}

internal val ViewManager.context: Context get() = (this as ViewGroup).context

fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    ankoView(_LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }, init)

fun ViewManager.editText(init: EditText.() -> Unit): EditText = ankoView(EditText(context), init)

fun ViewManager.checkBox(text: CharSequence?, init: CheckBox.() -> Unit): CheckBox =
    ankoView(CheckBox(context).apply { setText(text) }, init)

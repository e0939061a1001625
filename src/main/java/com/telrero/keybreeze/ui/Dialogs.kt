/*
 * Shows modal input dialogs built with Anko's alert DSL and turns the user's choice into a
 * Kovenant promise. Each prompt creates a deferred and builds the dialog. OK resolves it with the
 * entered text, while Cancel or cancelling the dialog rejects it with Unit. The prompt then shows
 * the dialog and returns the promise at once. OK is disabled when the dialog appears, and text
 * watchers re-enable it only while the input meets a rule. errorAlert just shows a message and
 * returns nothing.
 */
package com.telrero.keybreeze.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import kotlin.properties.Delegates
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.reject
import org.jetbrains.anko.alert
import org.jetbrains.anko.checkBox
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.design.textInputLayout
import org.jetbrains.anko.verticalLayout

fun Context.prompt(message: String,
                   title: String? = null,
                   hint: String? = null,
                   value: String? = null): Promise<String, Unit> {
    val promise = deferred<String, Unit>()
    // Hack around the initialization rules
    var input by Delegates.notNull<EditText>()
    // The text watcher built inside the dialog's own builder refers to dialog, so it is a notNull
    // delegate assigned only after build(); reading it before that throws IllegalStateException.
    var dialog by Delegates.notNull<AlertDialog>()
    dialog = alert(message, title) {
        customView {
            verticalLayout {
                setPadding(dip(16), 0, dip(16), 0)
                textInputLayout {
                    input = editText {
                        this.hint = hint
                        // The value is set before the listener is attached, so a prefilled value
                        // never runs the watcher while dialog is still unassigned.
                        setText(value)
                        addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(s: Editable) {}
                            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                                // OK is enabled exactly when the field holds at least one
                                // character; clearing it disables OK again.
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = s.isNotEmpty()
                            }
                        })
                    }
                }
            }
        }
        positiveButton(android.R.string.ok) { promise.resolve(input.text.toString()) }
        negativeButton(android.R.string.cancel) { promise.reject() }
    }.build()
    // Back-press or other cancellation rejects the promise the same way the Cancel button does.
    dialog.setOnCancelListener({ promise.reject() })
    // Buttons can only be looked up once the dialog is shown, so OK is disabled here; even a
    // prefilled value leaves OK disabled until the user edits the field.
    dialog.setOnShowListener({ dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false })
    dialog.show()
    return promise.promise
}

fun Context.promptForWifiInfo(ssid: String?): Promise<Pair<String, String>,Unit> {
    val promise = deferred<Pair<String, String>, Unit>()
    // Hack around the initialization rules
    var ssidInput by Delegates.notNull<EditText>()
    // The SSID watcher reads passwordInput lazily, and passwordInput is assigned only after that
    // watcher is created, so it also needs the notNull delegate.
    var passwordInput by Delegates.notNull<EditText>()
    var dialog by Delegates.notNull<AlertDialog>()
    dialog = alert("Enter the WiFi SSID and passphrase for this EZ Key device to connect to.\n\n" +
            "If you’re using your phone or tablet’s personal hotspot, make sure you turn on the hotspot " +
            "and copy and paste the hotspot name and password to ensure it is entered correctly.", "EZ Key Device Setup") {
        customView {
            verticalLayout {
                setPadding(dip(16), 0, dip(16), 0)
                textInputLayout {
                    ssidInput = editText {
                        hint = "SSID"
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        // The SSID is set before the listener is attached, so prefilling does not
                        // run a watcher that reads passwordInput before it is assigned.
                        setText(ssid)
                        addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(s: Editable) {}
                            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                                // OK needs a non-empty SSID and a passphrase of at least 8
                                // characters. For example, SSID "home" with a 7-character
                                // passphrase keeps OK disabled, and an 8-character passphrase
                                // enables it.
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = (s.isNotEmpty() &&
                                        passwordInput.text.count() >= 8)
                            }
                        })
                    }
                }
                textInputLayout {
                    passwordInput = editText {
                        hint = "Passphrase"
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(s: Editable) {}
                            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                                // This mirrors the SSID watcher's rule, so editing either field
                                // re-evaluates both conditions.
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = (ssidInput.text.isNotEmpty() &&
                                        s.count() >= 8)
                            }
                        })
                    }
                }
                checkBox("Show password") {
                    setOnCheckedChangeListener { _, isChecked ->
                        passwordInput.inputType = InputType.TYPE_CLASS_TEXT or
                                (if (isChecked) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                else InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        // Moves the cursor to the end after the input type changes, e.g. to
                        // position 10 for a 10-character passphrase.
                        passwordInput.setSelection(passwordInput.text.count())
                    }
                }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
                    topMargin = dip(8)
                }
            }
        }
        positiveButton(android.R.string.ok) {
            // Resolves with the SSID first and the passphrase second, both taken exactly as typed.
            promise.resolve(Pair(ssidInput.text.toString(), passwordInput.text.toString()))
        }
        negativeButton(android.R.string.cancel) { promise.reject() }
    }.build()
    dialog.setOnCancelListener({ promise.reject() })
    dialog.setOnShowListener({ dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false })
    dialog.show()
    return promise.promise
}

/**
 * Let me pass in the int, ang get a freakin error
 */
fun Context.errorAlert(messageResource: Int, titleResource: Int? = null) {
    // Both arguments are string resource ids; OK only dismisses the alert, and no result reaches
    // the caller.
    alert(messageResource, titleResource) {
        positiveButton(android.R.string.ok) { }
    }.show()
}

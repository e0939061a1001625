/*
 * Base activity that turns permission requests and activity-for-result launches into callbacks.
 * Each call stores its callback in a map under a request code that is not pending in either map.
 * The matching system callback then removes that entry and runs it. Codes with no stored callback
 * pass through to the superclass. If the permissions are already granted, the callback runs at
 * once with true.
 */
package com.telrero.keybreeze.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import com.telrero.keybreeze.extensions.numbers
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import org.jetbrains.anko.alert

abstract class BaseActivity: RxAppCompatActivity() {
    // First code from NEXT_REQUEST_CODE on that has no pending permission request or activity result
    private fun generateRequestCode(): Int {
        return numbers(NEXT_REQUEST_CODE).first {
            !pendingRequests.containsKey(it) && !pendingResults.containsKey(it)
        }
    }

    fun usePermission(
            permissions: Array<String>,
            requestCode: Int = generateRequestCode(),
            block: (passed: Boolean)->Unit) {

        val toGrant = permissions.filter {
            ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // When any permission is missing, the whole permissions array is requested again, not just
        // toGrant. The callback fires later from onRequestPermissionsResult.
        if (toGrant.isNotEmpty()) {
            pendingRequests.put(requestCode, block)
            ActivityCompat.requestPermissions(this, permissions, requestCode)
        } else {
            block(true)
        }
    }

    fun usePermission(
            permissions: Array<String>,
            reason: String,
            requestCode: Int = generateRequestCode(),
            block: (passed: Boolean)->Unit) {

        val toGrant = permissions.filter {
            ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (toGrant.isNotEmpty()) {
            // Nothing is stored or requested until the user taps OK. The dialog has no other
            // button that invokes the callback.
            alert(reason) {
                positiveButton(android.R.string.ok) {
                    pendingRequests.put(requestCode, block)
                    ActivityCompat.requestPermissions(this@BaseActivity, permissions, requestCode)
                }
            }.show()
        } else {
            block(true)
        }
    }

    fun startActivity(intent: Intent, block: (resultCode: Int)->Unit) {
        val requestCode = generateRequestCode()
        pendingResults.put(requestCode, block)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Passes true only when every result is granted. For example, [GRANTED, DENIED] gives false.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        pendingRequests.remove(requestCode)?.apply {
            // An empty grantResults (the request was cancelled) counts as refused.
            this(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        } ?: super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Removing the entry frees the request code for the next generateRequestCode search.
        pendingResults.remove(requestCode)?.apply {
            this(resultCode)
        } ?: super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Value from which the request-code search starts; subclasses may override it.
     */
    protected open val NEXT_REQUEST_CODE = 1

    /**
     * Callbacks for permission requests that are still pending, keyed by request code.
     */
    private val pendingRequests = LinkedHashMap<Int, (passed: Boolean)->Unit>()
    private val pendingResults = LinkedHashMap<Int, (resultCode: Int)->Unit>()
}

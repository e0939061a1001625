/*
 * Shows the header only when the dongle reports a voltage, filling the label from voltage_format.
 * Low voltage gives the error colour and icon; otherwise the success colour and check icon are
 * used.
 */
package com.telrero.keybreeze.ui

import android.view.View
import android.widget.TextView

import com.telrero.keybreeze.R
import com.telrero.keybreeze.extensions.visible
import com.telrero.keybreeze.socket.Dongle

fun updateVoltageView(header: View, label: TextView, dongle: Dongle?) {
    // A null dongle hides the header and leaves the label and colours untouched.
    header.visible = dongle?.voltage != null
    if (dongle?.voltage != null) {
        label.text = header.resources.getString(R.string.voltage_format, dongle.voltage)
        if (dongle.low_voltage) {
            header.setBackgroundColor(header.resources.getColor(R.color.error))
            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error, 0, 0, 0)
        }
        else {
            header.setBackgroundColor(header.resources.getColor(R.color.success))
            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle, 0, 0, 0)
        }
    }
}

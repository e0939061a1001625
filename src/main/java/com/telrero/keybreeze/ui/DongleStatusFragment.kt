/*
 * Shows two connection states side by side: the remote dongle reported by KeyBreezeSocket, and the
 * local Bluetooth link reported by LocalDongleManager. onResume registers socket callbacks, draws
 * the current socket state at once and subscribes to the local status stream; onPause removes the
 * callbacks again. Socket callbacks switch to the UI thread before touching views.
 * onConnectedChanged either shows a "connecting" layout or hands off to onDongleChanged, which
 * redraws labels, buttons and the icon, and may open chat or ask for a VIN once per dongle.
 */
package com.telrero.keybreeze.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.telrero.keybreeze.R
import com.telrero.keybreeze.device.LocalDongleManager
import com.telrero.keybreeze.device.Result
import com.telrero.keybreeze.extensions.visible
import com.telrero.keybreeze.extensions.observeOnMain
import com.telrero.keybreeze.socket.Dongle
import com.telrero.keybreeze.socket.KeyBreezeSocket
import com.trello.rxlifecycle2.components.support.RxFragment
import com.trello.rxlifecycle2.kotlin.bindToLifecycle

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource

class DongleStatusFragment : RxFragment() {
    /**
     * Makes sure the VIN prompt opens by itself at most once while a dongle is present.
     * onDongleChanged resets it when the dongle becomes null, and the VIN button ignores it.
     */
    var hasPromptedForVin = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_dongle_status, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.chatButton).setOnClickListener { activity.startActivity<ChatActivity>() }
        // A manual VIN entry that bypasses hasPromptedForVin, so the user can reopen the prompt
        // after dismissing the automatic one.
        view.findViewById<Button>(R.id.vinButton).setOnClickListener { promptForVin() }
    }

    override fun onResume() {
        super.onResume()
        KeyBreezeSocket.onConnectedChanged += ::onConnectedChanged
        KeyBreezeSocket.onDongleChanged += ::onDongleChanged
        // Draws the current socket state now instead of waiting for the next change event, because
        // a change may have happened while the fragment was paused.
        onConnectedChanged(KeyBreezeSocket.connected)
        // RxFragment's bindToLifecycle ends this subscription at the lifecycle event that matches
        // onResume, so each resume creates a fresh subscription and no earlier one survives.
        LocalDongleManager.status.bindToLifecycle(this).observeOnMain().subscribe { result ->
            when (result) {
                is Result.Ok -> {
                    // Drops results that arrive once the fragment is detached, because
                    // onLocalStatusChanged needs the view and getString.
                    context ?: return@subscribe
                    onLocalStatusChanged(result.data)
                }
                is Result.Error -> {
                    Log.e("DongleStatusFragment", "Unable to get local dongle", result.throwable)
                    // The alert appears only while attached; with a null context the error is just
                    // logged.
                    context?.errorAlert(R.string.unable_to_get_dongle, R.string.device_setup)
                }
            }
        }
    }

    override fun onPause() {
        // Removed before super.onPause so that no socket callback reaches views after the fragment
        // stops being active.
        KeyBreezeSocket.onConnectedChanged -= ::onConnectedChanged
        KeyBreezeSocket.onDongleChanged -= ::onDongleChanged
        super.onPause()
    }

    private fun onConnectedChanged(connected: Boolean) {
        // Socket callbacks may arrive on any thread. Anko's runOnUiThread runs the block directly
        // on the main thread, or posts it there from any other thread.
        context!!.runOnUiThread {
            if (connected) {
                // newSession = false keeps a reconnect from opening ChatActivity again.
                onDongleChanged(KeyBreezeSocket.dongle, newSession = false)
            } else {
                // While disconnected, all dongle details are hidden and the spinner plus the
                // "connecting" text stand in for them until the connection returns.
                val voltageHeader = view!!.findViewById<FrameLayout>(R.id.voltageHeader)
                voltageHeader.visible = false

                val statusProgressSpinner = view!!.findViewById<ProgressBar>(R.id.statusProgressSpinner)
                statusProgressSpinner.visible = true

                val statusIcon = view!!.findViewById<ImageView>(R.id.statusIcon)
                statusIcon.visible = false

                val carLabel = view!!.findViewById<TextView>(R.id.carLabel)
                carLabel.visible = false
                val vinLabel = view!!.findViewById<TextView>(R.id.vinLabel)
                vinLabel.visible = false

                val chatButton = view!!.findViewById<Button>(R.id.chatButton)
                chatButton.visible = false
                val callButton = view!!.findViewById<Button>(R.id.callButton)
                callButton.visible = false

                val statusTitleLabel = view!!.findViewById<TextView>(R.id.statusTitleLabel)
                statusTitleLabel.textResource = R.string.connection_connecting_title
                val statusSubtitleLabel = view!!.findViewById<TextView>(R.id.statusSubtitleLabel)
                statusSubtitleLabel.textResource = R.string.connection_connecting_subtitle
            }
        }
    }

    private fun onDongleChanged(dongle: Dongle?, newSession: Boolean) {
        context!!.runOnUiThread {
            // A new session opens chat, and the VIN check is skipped for this call, even when the
            // VIN is missing.
            if (newSession) {
                startActivity<ChatActivity>()
            } else if (dongle != null && dongle.vin == null && !hasPromptedForVin) {
                hasPromptedForVin = true
                promptForVin()
            }
            // Allow prompting again once a new dongle shows up
            if (dongle == null) {
                hasPromptedForVin = false
            }

            val voltageHeader = view!!.findViewById<FrameLayout>(R.id.voltageHeader)
            val voltageLabel = view!!.findViewById<TextView>(R.id.voltageLabel)
            updateVoltageView(voltageHeader, voltageLabel, dongle)

            val statusProgressSpinner = view!!.findViewById<ProgressBar>(R.id.statusProgressSpinner)
            statusProgressSpinner.visible = false

            val statusIcon = view!!.findViewById<ImageView>(R.id.statusIcon)
            statusIcon.visible = true

            val carLabel = view!!.findViewById<TextView>(R.id.carLabel)
            // The label takes the car's toString and is hidden when the result is null or blank.
            // For example, a null dongle gives null text, so the label is hidden.
            carLabel.text = dongle?.car?.toString()
            carLabel.visible = !carLabel.text.isNullOrBlank()
            val vinLabel = view!!.findViewById<TextView>(R.id.vinLabel)
            vinLabel.text = dongle?.vin
            vinLabel.visible = !vinLabel.text.isNullOrBlank()

            val vinButton = view!!.findViewById<Button>(R.id.vinButton)
            // Shown only for a present dongle that lacks a VIN, which is the same condition as the
            // automatic prompt apart from the flag.
            vinButton.visible = dongle != null && dongle.vin == null
            val chatButton = view!!.findViewById<Button>(R.id.chatButton)
            chatButton.visible = dongle?.session != null
            val callButton = view!!.findViewById<Button>(R.id.callButton)
            // Needs the whole chain: a session, a rep and a phone number. Any null along it hides
            // the button.
            callButton.visible = dongle?.session?.rep?.phone != null

            val statusTitleLabel = view!!.findViewById<TextView>(R.id.statusTitleLabel)
            val statusSubtitleLabel = view!!.findViewById<TextView>(R.id.statusSubtitleLabel)
            // The branches are checked in order. The null case comes first, so later branches can
            // read dongle.session without a null check: no dongle means setup, a session means
            // active, and anything else means waiting.
            when {
                dongle == null -> {
                    statusIcon.imageResource = R.drawable.ic_power_96
                    statusTitleLabel.textResource = R.string.connection_setup_title
                    statusSubtitleLabel.textResource = R.string.connection_setup_subtitle
                }
                dongle.session != null -> {
                    statusIcon.imageResource = R.drawable.ic_directions_car_96
                    statusTitleLabel.textResource = R.string.connection_active_title
                    statusSubtitleLabel.textResource = R.string.connection_active_subtitle
                }
                else -> {
                    statusIcon.imageResource = R.drawable.ic_supervisor_account_96
                    statusTitleLabel.textResource = R.string.connection_waiting_title
                    statusSubtitleLabel.textResource = R.string.connection_waiting_subtitle
                }
            }
        }
    }

    private fun promptForVin() {
        context!!.runOnUiThread {
            // On success, the entered VIN is written to KeyBreezeSocket.vinNumber. Nothing in this
            // fragment updates the labels directly; they change on the next onDongleChanged.
            prompt("Enter the car's VIN number:", hint = "VIN Number").success { vin ->
                KeyBreezeSocket.vinNumber = vin
            }
        }
    }

    /**
     * Gives each of the five Status values its own header colour, left icon and label text. It
     * touches views directly, without runOnUiThread, so it relies on the subscription delivering
     * on the main thread.
     */
    private fun onLocalStatusChanged(status: LocalDongleManager.Status) {
        val spinner = view!!.findViewById<ProgressBar>(R.id.localConnectingSpinner)
        // The spinner shows only while NOT_CONNECTED; every other status hides it.
        spinner.visible = status == LocalDongleManager.Status.NOT_CONNECTED

        when (status) {
            LocalDongleManager.Status.NOT_CONNECTED -> {
                val header = view!!.findViewById<LinearLayout>(R.id.localStatusHeader)
                header.backgroundResource = R.color.dark_gray
                val statusLabel = view!!.findViewById<TextView>(R.id.localStatusLabel)
                // All zeros clear any icon left over from an earlier status.
                statusLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                statusLabel.text = getString(R.string.connecting)
            }
            LocalDongleManager.Status.CONNECTED -> {
                val header = view!!.findViewById<LinearLayout>(R.id.localStatusHeader)
                header.backgroundResource = R.color.success
                val statusLabel = view!!.findViewById<TextView>(R.id.localStatusLabel)
                statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_connected, 0, 0, 0)
                statusLabel.text = getString(R.string.connected)
            }
            LocalDongleManager.Status.DEVICE_FOUND -> {
                val header = view!!.findViewById<LinearLayout>(R.id.localStatusHeader)
                header.backgroundResource = R.color.blue
                val statusLabel = view!!.findViewById<TextView>(R.id.localStatusLabel)
                statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth, 0, 0, 0)
                statusLabel.text = getString(R.string.set_up)
            }
            LocalDongleManager.Status.NO_DEVICE_FOUND -> {
                val header = view!!.findViewById<LinearLayout>(R.id.localStatusHeader)
                header.backgroundResource = R.color.error
                val statusLabel = view!!.findViewById<TextView>(R.id.localStatusLabel)
                statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_disabled, 0, 0, 0)
                statusLabel.text = getString(R.string.no_nearby)
            }
            // Uses the same colour and icon as DEVICE_FOUND and differs only in its label text.
            LocalDongleManager.Status.NO_INTERNET_ACCESS -> {
                val header = view!!.findViewById<LinearLayout>(R.id.localStatusHeader)
                header.backgroundResource = R.color.blue
                val statusLabel = view!!.findViewById<TextView>(R.id.localStatusLabel)
                statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth, 0, 0, 0)
                statusLabel.text = getString(R.string.tap_to_setup)
            }
        }
    }
}

/*
 * Hosts the signed-in main screen, where the bottom navigation and the buttons switch a
 * ViewFlipper between the main view (child 0), settings (1), profile (2), password confirmation
 * (3) and about (4). On each resume it sends the user to login if no one is signed in, and
 * otherwise opens the local device connection and, for CAR devices, the server socket. After
 * fragments resume, the status fragment and the menu items are chosen from SavedState.deviceType.
 * Location runs as a chain: permission granted, then a settings check, then an optional resolution
 * dialog returning through onActivityResult, and finally updates forwarded to KeyBreezeSocket.
 */
package com.telrero.keybreeze.ui

import android.Manifest
import android.app.Activity
import android.content.IntentSender
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.telrero.keybreeze.R
import com.telrero.keybreeze.SavedState
import com.telrero.keybreeze.device.DeviceType
import com.telrero.keybreeze.device.LocalDeviceManager
import com.telrero.keybreeze.director.KeyBreezeAPI
import com.telrero.keybreeze.extensions.observeOnMain
import com.telrero.keybreeze.socket.KeyBreezeSocket
import com.trello.rxlifecycle2.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.activity_main.*

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.jetbrains.anko.startActivity

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider

class MainActivity : BaseActivity() {
    /**
     * Matched in onActivityResult to continue after the location settings dialog; it differs from
     * NEXT_REQUEST_CODE (2) so the two results cannot be confused.
     */
    private val REQUEST_CHECK_SETTINGS = 1

    override val NEXT_REQUEST_CODE = 2

    /**
     * The same request is used by the settings check and by the update subscription, so the check
     * validates exactly what is later observed: an update every 60000 ms, and none faster than
     * every 30000 ms.
     */
    private val locationRequest: LocationRequest = LocationRequest.create().apply {
        priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        interval = 60000
        fastestInterval = 30000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Both program and translators show child 0, and updateDeviceType removes one of them.
        // Returning true marks the tapped item as selected.
        bottomNav.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.action_settings -> {
                    // Display settings
                    showSettings()
                }

                R.id.action_program -> {
                    showMainView()
                }

                R.id.action_translators -> {
                    showMainView()
                }
            }
            true
        }

        profileButton.setOnClickListener { showProfile() }

        profileSaveButton.setOnClickListener { showConfirmPassword() }

        profileConfirmButton.setOnClickListener { confirmProfile() }

        aboutButton.setOnClickListener { showAbout() }

        signoutButton.setOnClickListener { signOut() }

        wifiButton.setOnClickListener { showWifi() }

        val permission = getString(R.string.location_tracking_permission)
        // Location capture starts only when the permission is granted; a denial leaves location
        // off without a message.
        usePermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), permission) { success: Boolean ->
            if (success) {
                captureLocation()
            }
        }
    }

    private fun showWifi() {
        // isConnected is compared with true, so a null result counts as not connected and nothing
        // happens.
        if (LocalDeviceManager.isConnected() == true) {
            LocalDeviceManager.reconfigureWiFi(this)
        }
    }

    private fun showMainView() {
        mainViewFlipper.displayedChild = 0
    }

    private fun showSettings() {
        mainViewFlipper.displayedChild = 1
    }

    private fun showProfile() {
        mainViewFlipper.displayedChild = 2

        // The fields are reloaded from SavedState on every visit, so edits that were not saved are
        // discarded.
        profileNameText.setText(SavedState.userName)
        profileEmailText.setText(SavedState.userEmail)
        profilePhoneText.setText(SavedState.userPhone)
    }

    private fun showConfirmPassword() {
        mainViewFlipper.displayedChild = 3
    }

    private fun confirmProfile() {
        // Empty or unchanged fields are sent as null
        val email = profileEmailText.text.toString()
        // An unchanged email is sent as null. For example, saved "a@x" with "a@x" in the field
        // gives null. Name and phone are sent even when unchanged.
        val updatedEmail : String? = if (email != "" && email != SavedState.userEmail) {
            profileEmailText.text.toString()
        } else {
            null
        }
        val updatedPhone : String? = if (profilePhoneText.text.toString() != "") {
            profilePhoneText.text.toString()
        } else {
            null
        }
        val updatedName : String? = if (profileNameText.text.toString() != "") {
            profileNameText.text.toString()
        } else {
            null
        }
        val updatedPassword : String? = if (profileNewPasswordText.text.toString() != "") {
            profileNewPasswordText.text.toString()
        } else {
            null
        }

        // The saved email identifies the account and the confirm field authenticates the change;
        // the call throws if userEmail is null. The new password is never written to SavedState.
        KeyBreezeAPI.update(SavedState.userEmail!!, profilePasswordConfirm.text.toString(), updatedName, updatedEmail, updatedPhone, updatedPassword).successUi {
            if (updatedName != null) {
                SavedState.userName = updatedName
            }

            if (updatedEmail != null) {
                SavedState.userEmail = updatedEmail
            }

            if (updatedPhone != null) {
                SavedState.userPhone = updatedPhone
            }

            showProfile()
        }.failUi {
            // A failure also returns to the profile view, which resets the fields to the saved
            // values before the error toast is shown.
            showProfile()

            Toast.makeText(this, it.message.toString(), Toast.LENGTH_LONG).show()
        }
    }

    private fun showAbout() {
        mainViewFlipper.displayedChild = 4

        aboutAppText.text = appVersion
        aboutOSText.text = os
        aboutDeviceText.text = deviceName
    }

    private fun signOut() {
        SavedState.signOut()

        startActivity<LoginActivity>()
    }

    private fun updateDeviceType() {
        // Display appropriate fragment
        val fragment = when (SavedState.deviceType!!) {
            DeviceType.CAR -> DongleStatusFragment()
            DeviceType.MVP -> TranslatorStatusFragment()
        }

        supportFragmentManager.beginTransaction().replace(R.id.statusFragment, fragment).commit()

        // Display appropriate menu
        bottomNav.menu.clear()
        // The full menu is inflated again before one item is removed, so repeated calls always
        // start from the complete menu and never try to remove an item that is already gone.
        bottomNav.inflateMenu(R.menu.menu)

        when (SavedState.deviceType) {
            DeviceType.CAR -> bottomNav.menu.removeItem(R.id.action_translators)
            DeviceType.MVP -> bottomNav.menu.removeItem(R.id.action_program)
        }
    }

    override fun onResume() {
        super.onResume()

        // Ensure a user is signed in
        if (!SavedState.isSignedIn()) {
            // Go back to sign in
            startActivity<LoginActivity>()

            // Returning here skips the connection steps below, which would throw on a null device
            // type or token.
            return
        }

        // Ensure we have a connection with the local device
        if (LocalDeviceManager.isConnected() != true) {
            // Create a connection
            LocalDeviceManager.connect(this@MainActivity, SavedState.deviceType!!, SavedState.userJWTToken!!)
        }

        // Ensure we have a connection with the server
        if (SavedState.deviceType == DeviceType.CAR && !KeyBreezeSocket.connected) {
            // Create a connection
            KeyBreezeSocket.connect()
        }
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        if (SavedState.deviceType != null) {
            updateDeviceType()
        }
    }

    override fun onBackPressed() {
        // Back steps through the flipper: about (4) goes to settings (1), and any other child
        // above 0 goes one lower, so 3 goes to 2 and 1 goes to 0. Only at child 0 does the
        // activity handle back normally.
        val index = mainViewFlipper.indexOfChild(mainViewFlipper.currentView)
        if (index == 4) {
            // Return to settings
            mainViewFlipper.displayedChild = 1
        } else {
            if (index > 0) {
                // Display previous item
                mainViewFlipper.displayedChild = index - 1
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check which request we're responding to
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // Updates start only if the user accepted the settings change; a cancel leaves
                // location off.
                observeLocationUpdates()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun captureLocation() {
        val locationSettings = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val client: SettingsClient = LocationServices.getSettingsClient(this)

        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(locationSettings.build())

        task.addOnSuccessListener {
            // The current settings already satisfy the request, so updates begin at once.
            observeLocationUpdates()
        }

        task.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {
                try {
                    exception.startResolutionForResult(this, REQUEST_CHECK_SETTINGS)
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        }
    }

    private fun observeLocationUpdates() {
        val locationProvider = ReactiveLocationProvider(this)
        val locationObservable = locationProvider.getUpdatedLocation(locationRequest)

        // Each call adds a new subscription, and bindToLifecycle ends it with the activity
        // lifecycle. Every fix is handed to KeyBreezeSocket.setLocation.
        locationObservable.bindToLifecycle(this).observeOnMain().subscribe { KeyBreezeSocket.setLocation(it) }
    }

    val appVersion: String
        get() {
            val info = packageManager.getPackageInfo(packageName, 0)

            // The result is the version name followed by the version code, e.g. "1.2 (12)".
            return "${info.versionName} (${info.versionCode})"
        }

    val os: String
        get() {
            // The result is the release name followed by the SDK level, e.g. "9 (28)".
            return "${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})"
        }

    val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // The manufacturer is omitted when the model already starts with it, and the check is
            // case-sensitive. For example, manufacturer "maker" and model "X1" give "Maker X1",
            // while model "maker X1" gives "Maker X1".
            return if (model.startsWith(manufacturer)) {
                model.capitalize()
            } else {
                "${manufacturer.capitalize()} $model"
            }
        }
}

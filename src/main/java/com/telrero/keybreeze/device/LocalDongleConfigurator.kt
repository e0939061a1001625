/*
 * Checks whether one local device is paired with the user and has internet access, and settles one
 * deferred promise with the resulting status or an error. configure starts checkPairing. A
 * matching token goes straight to the Wi-Fi check; any other case asks the user, on the UI thread,
 * whether to pair. A successful pair also moves on to the Wi-Fi check. Each path ends by resolving
 * or rejecting the same deferred, which is created once for each instance.
 */
package com.telrero.keybreeze.device

import android.app.Activity
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.jetbrains.anko.alert

class LocalDongleConfigurator(internal val activity: Activity, internal val device: LocalDevice, private val userAccessToken: String) {

    companion object {
        /**
         * A null device resolves at once to NO_DEVICE_FOUND, so no configurator is built and no
         * dialog is shown.
         */
        fun configure(activity: Activity, device: LocalDevice?, userAccessToken: String): Promise<LocalDongleManager.Status, Exception> {
            return device?.let { LocalDongleConfigurator(activity, it, userAccessToken).configure() } ?:
                Promise.of(LocalDongleManager.Status.NO_DEVICE_FOUND)
        }
    }

    internal val deferred = deferred<LocalDongleManager.Status, Exception>()

    fun configure(): Promise<LocalDongleManager.Status, Exception> {
        checkPairing()

        return deferred.promise
    }

    private fun checkPairing() {
        println("Checking pairing...")
        // If the token equals the user's, the device is already paired. If it holds some other
        // token, the user is asked to change pairing. If it holds none, the user is asked for a
        // new pairing.
        if (device.accessToken == userAccessToken) {
            checkWifi()
        } else if (device.accessToken != null) {
            confirmChangingPairing()
        } else {
            confirmNewPairing()
        }
    }

    private fun checkWifi() {
        println("Checking wifi...")
        if (device.hasInternetAccess) {
            deferred.resolve(LocalDongleManager.Status.CONNECTED)
        } else {
            promptForWifi()
        }
    }

    private fun promptForWifi() {
        // If Wi-Fi setup succeeds with false, the promise resolves NO_INTERNET_ACCESS instead of
        // rejecting; only a failed setup rejects.
        activity.runOnUiThread {
            println("Prompting for wifi...")
            LocalDeviceManager.configureWiFi(activity, device, false)
                    .success { connected ->
                        if (connected) {
                            deferred.resolve(LocalDongleManager.Status.CONNECTED)
                        } else {
                            deferred.resolve(LocalDongleManager.Status.NO_INTERNET_ACCESS)
                        }
                    }
                    .fail { error -> deferred.reject(error) }
        }
    }

    private fun confirmChangingPairing() {
        confirmPairing("Do you want to pair with the EZ Key Smart Link near you?")
    }

    private fun confirmNewPairing() {
        confirmPairing("Do you want to pair with the new EZ Key Smart Link near you?")
    }

    private fun confirmPairing(message: String) {
        activity.runOnUiThread {
            println("Confirming pairing...")
            activity.alert (
                    message,
                    "EZ Key Device Setup"
            )
            {
                // Pair continues into pair(). Both Cancel and dismissing the dialog resolve
                // DEVICE_FOUND, so declining still reports that a device was found.
                positiveButton("Pair") {
                    pair()
                }

                negativeButton(android.R.string.cancel) {
                    deferred.resolve(LocalDongleManager.Status.DEVICE_FOUND)
                }
            }.apply {
                onCancelled {
                    deferred.resolve(LocalDongleManager.Status.DEVICE_FOUND)
                }
            }.show()
        }
    }

    /**
     * Writes the user's token to the device. On success it runs the Wi-Fi check again; on failure
     * it rejects with the error.
     */
    internal fun pair() {
        println("Pairing...")
        device.setAccessToken(userAccessToken)
            .success {
                println("Paired device")
                checkWifi()
            }
            .fail { error ->
                println("Failed to pair device")
                deferred.reject(error)
            }
    }
}

/*
 * Connects to a local device through a Bluetooth-backed provider, publishes the connection state,
 * and runs a WiFi setup flow built from chained Kovenant promises. connect() clears the connected
 * flag, then on success sends the results to LocalDongleManager or LocalTranslatorManager by
 * device type; on failure it pushes the error to both. configureWiFi() scans for networks and
 * passes the scan text to a dialog through handleWifiScanResults(). addWifiNetwork() then writes
 * the credentials and polls the device for internet access. Each step settles a Deferred owned by
 * its caller, so the outer promise settles only when the whole chain has ended.
 */
package com.telrero.keybreeze.device

import android.app.ProgressDialog
import android.content.Context
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.util.Log
import android.widget.Toast
import com.telrero.keybreeze.ui.BaseActivity
import com.telrero.keybreeze.ui.NetworkSelectView
import io.reactivex.subjects.BehaviorSubject
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog

object LocalDeviceManager {
    private val deviceProvider: LocalDeviceProvider = BluetoothDeviceProvider()
    /**
     * Starts as false, so subscribers receive a value immediately; connect() sets it back to false
     * before each attempt.
     */
    val connected: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    /**
     * Set only by a CAR connection; reconfigureWiFi() does nothing while it is null.
     */
    var device: LocalDevice? = null
        private set

    /**
     * Nullable because BehaviorSubject.value is nullable, although the default value means the
     * subject always holds one.
     */
    fun isConnected(): Boolean? {
        return connected.value
    }

    fun connect(activity: BaseActivity, deviceType: DeviceType, userAccessToken: String) {
        // Clearing the flag first lets observers see a new attempt even if an earlier one had
        // connected.
        connected.onNext(false)

        deviceProvider.connect(activity, deviceType, userAccessToken)
                .subscribe({ results ->
                    connected.onNext(true)
                    when (deviceType) {
                        DeviceType.CAR -> {
                            // Picks the provider's primary device, else the first other device
                            // that is not signed in, else the first other device; if both are
                            // absent, null is published, wrapped in Optional.
                            val primaryDevice =
                                    results.primaryDevice ?:
                                    results.otherDevices.firstOrNull { device -> !device.isSignedIn()} ?:
                                    results.otherDevices.firstOrNull()
                            device = primaryDevice
                            LocalDongleManager.device.onNext(Result.Ok(Optional.wrap(primaryDevice)))
                            LocalDongleManager.configure(activity, primaryDevice, userAccessToken)

                        }
                        DeviceType.MVP -> {
                            // MVP results publish the whole otherDevices list and ignore
                            // primaryDevice.
                            LocalTranslatorManager.devices.onNext(Result.Ok(results.otherDevices))

                        }
                        else -> {}
                    }
                }, { e ->
                    LocalDongleManager.status.onNext(Result.Error(e))
                    // Failures go to the dongle and translator streams alike, whatever deviceType
                    // was requested.
                    LocalDongleManager.device.onNext(Result.Error(e))
                    LocalTranslatorManager.devices.onNext(Result.Error(e))
                })
    }

    fun reconfigureWiFi(activity: BaseActivity) {
        device?.let {
            // Cancelable, so the user can back out; the returned promise is not used.
            configureWiFi(activity, it, true)
        }
    }

    fun configureWiFi(context: Context, device: LocalDevice, cancelable: Boolean): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()

        // Shown before the scan starts and dismissed in both branches below.
        val scanProgress = context.indeterminateProgressDialog("Scanning Wireless networks", "Configure WiFi")
        scanProgress.show()

        device.scanWifi() successUi {
            Log.d(javaClass.simpleName, "SSID: $it")
            scanProgress.dismiss()
            handleWifiScanResults(context, device, it, cancelable, deferred)
        } failUi { error ->
            Log.d(javaClass.simpleName, "SSID scan failed")
            scanProgress.dismiss()
            Toast.makeText(context, "WiFi Network scan failed, manually enter network", Toast.LENGTH_LONG).show()
            // A failed scan still opens the dialog, with null results, so the user can type the
            // network in by hand.
            handleWifiScanResults(context, device, null, cancelable, deferred)
        }

        return deferred.promise
    }

    /**
     * Passes the dialog's pair to addWifiNetwork as ssid and passphrase and settles the caller's
     * deferred with that result; a dialog rejection, such as Cancel, rejects it directly.
     */
    fun handleWifiScanResults(context: Context, device: LocalDevice, ssidString: String?, cancelable: Boolean, deferred: Deferred<Boolean, Exception>) {
        showWiFiDialog(context, device, ssidString, cancelable) successUi { values ->
            addWifiNetwork(context, device, values.first, values.second, cancelable) success { success ->
                deferred.resolve(success)
            } fail { error ->
                deferred.reject(error)
            }
        } fail { error ->
            deferred.reject(error)
        }
    }

    fun showWiFiDialog(context: Context, device: LocalDevice, ssidResults: String?, cancelable: Boolean): Promise<Pair<String, String>, Exception> {
        val deferred = deferred<Pair<String, String>, Exception>()

        // Scan results are split into one entry per line; null stays null when the scan failed.
        val networks = ssidResults?.split("\n")
        val networkSelect = NetworkSelectView(context, networks)

        val builder = AlertDialog.Builder(context)
                .setView(networkSelect)
                .setTitle("Configure WiFi")
                .setPositiveButton("Join") { _, _ ->
                    deferred.resolve(networkSelect.getNetworkInfo())
                }

        if (cancelable) {
            builder.setCancelable(true)
            builder.setNegativeButton("Cancel") { _, _ ->
                deferred.reject(Exception("Canceled by user"))
            }
        } else {
            // With no Cancel button and no back-press dismissal, the promise can settle only
            // through Join.
            builder.setCancelable(false)
        }

        val dialog = builder.show()
        // Join starts disabled and the watcher enables it only while the entries are valid;
        // getButton is called after show() because the dialog's buttons exist only once it is
        // shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        networkSelect.setNetworkSelectValidWatcher(object : NetworkSelectView.NetworkSelectValidWatcher {
            override fun validStateChanged(entriesValid: Boolean) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = entriesValid
            }
        })

        return deferred.promise
    }

    fun addWifiNetwork(context: Context, device: LocalDevice, ssid: String, passphrase: String, cancelable: Boolean): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()
        // The write starts immediately; its outcome is handled at the end of the method, after the
        // progress dialog is up.
        val wifiSet = device.setWifi(ssid, passphrase, cancelable)

        val connectingDialog = context.indeterminateProgressDialog("Connecting to WiFi...", "EZKey Device Setup")
        connectingDialog.show()

        // Measured in seconds and compared against elapsed milliseconds divided by 1000.
        val connectRetryWindow = 15

        val startTime = SystemClock.elapsedRealtime()
        // Polls the device for internet access until it succeeds or the retry window (in seconds) has passed
        fun checkWifiConnectivity() {
            // For example, 15500 ms elapsed gives 15.5, which exceeds 15 and ends polling.
            val retryDuration = (SystemClock.elapsedRealtime() - startTime) / 1000.0
            if (retryDuration > connectRetryWindow) {
                connectingDialog.dismiss()
                // Non-cancelable setup requires a retry: the alert restarts the whole
                // configureWiFi flow and forwards its result to this deferred.
                if (!cancelable) {
                    context.alert("The Smart Link was not able to join the network with the information you provided. To complete the setup process we must be able to connect the SmartLink online. Try again", "Error Connecting to WiFi Network") {
                        positiveButton(android.R.string.yes) {
                            configureWiFi(context, device, cancelable) success { result ->
                                deferred.resolve(result)
                            } fail { error ->
                                deferred.reject(error)
                            }
                        }
                    }.show().setCancelable(false)
                } else {
                    Toast.makeText(context, "Failed to join network provided", Toast.LENGTH_LONG).show()
                    // The cancelable flow resolves false instead of rejecting, so callers see a
                    // failed join as an ordinary result.
                    deferred.resolve(false)
                }
            } else {
                device.hasInternetAccess() successUi { result ->
                    if (result) {
                        connectingDialog.dismiss()
                        deferred.resolve(true)
                    } else {
                        // Checks again right away; the elapsed-time test at the top limits how
                        // long this repeats.
                        checkWifiConnectivity()
                    }
                } failUi { error ->
                    connectingDialog.dismiss()
                    // Any failed check ends polling instead of being retried.
                    deferred.reject(error)
                }
            }
        }

        // Polling starts once the device has taken the new network; a failed write ends the join.
        wifiSet successUi { checkWifiConnectivity() } failUi { error ->
            connectingDialog.dismiss()
            deferred.reject(error)
        }

        return deferred.promise
    }
}

/*
 * Scans for nearby LE devices that advertise the KeyBreeze service and connects to each new
 * address once. Devices of the wanted type are sorted into a primary one, whose access token
 * equals the user's, and a list of others. Every change to either field pushes a new DeviceResults
 * snapshot into a BehaviorSubject. The static scan builds a scanner, starts it, and returns that
 * subject. After 30 seconds the scan stops; if no snapshot has been sent by then,
 * DeviceResults.NONE is sent instead.
 */
package com.telrero.keybreeze.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.ParcelUuid
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.io.IOException

class KeyBreezeDeviceScanner private constructor(
    private val context: Context,
    private val bluetoothAdapter: BluetoothAdapter,
    private val deviceType: DeviceType,
    private val userAccessToken: String
) {
    /**
     * A BehaviorSubject replays its latest snapshot, so a subscriber that arrives after devices
     * were found still gets the current results.
     */
    private val observable = BehaviorSubject.create<DeviceResults>()
    /**
     * Addresses are never removed, so a device that failed to connect or had the wrong type is not
     * tried again by this scanner.
     */
    private val foundDeviceAddresses = mutableSetOf<String>()
    /**
     * Only one primary is kept; a later matching device replaces the earlier one.
     */
    private var primaryDevice: LocalDevice? = null
        set(value) {
            field = value
            onDevicesChanged()
        }
    /**
     * Reassigned with += rather than mutated, so the setter runs and a snapshot is sent.
     */
    private var otherDevices = listOf<LocalDevice>()
        set(value) {
            field = value
            onDevicesChanged()
        }

    private fun onDevicesChanged() {
        observable.onNext(DeviceResults(primaryDevice, otherDevices))
    }

    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            println("Scan result $callbackType")
            onDeviceFound(result.device)
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
            println("Batch scan results ${results.size}")
            for (result in results) {
                onDeviceFound(result.device)
            }
        }

        // onError ends the subject, and any later onNext from pending connections has no effect.
        override fun onScanFailed(errorCode: Int) {
            observable.onError(
                when (errorCode) {
                    SCAN_FAILED_ALREADY_STARTED -> IOException("Scanning already started")
                    SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> IOException("Application registration failed")
                    SCAN_FAILED_INTERNAL_ERROR -> IOException("Internal error")
                    SCAN_FAILED_FEATURE_UNSUPPORTED -> IOException("Bluetooth LE not supported")
                    else -> IOException("Bluetooth scan failed: $errorCode")
                }
            )
        }
    }

    private fun onDeviceFound(bluetoothDevice: BluetoothDevice) {
        // The same device can appear in many scan results and batches; this check keeps it to one
        // connect attempt.
        if (foundDeviceAddresses.contains(bluetoothDevice.address)) {
            return
        }

        println("DEVICE FOUND: ${bluetoothDevice.address}")
        foundDeviceAddresses.add(bluetoothDevice.address)

        // A failed connection skips only that device; the scan goes on for the others.
        KeyBreezeBluetoothDevice.connect(context, bluetoothDevice).success { device ->
            println("DEVICE CONNECTED: $device")
            // A device of another type is dropped, but its address stays recorded.
            if (device.deviceType != deviceType) {
                return@success
            }
            if (device.accessToken == userAccessToken) {
                println("PRIMARY DEVICE")
                primaryDevice = device
            } else {
                println("OTHER DEVICE")
                otherDevices += device
            }
        }.fail { error ->
            println("Unable to connect to KeyBreeze device: $error")
        }
    }

    private fun scan() {
        val filters = ArrayList<ScanFilter>()
        filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(KeyBreezeBluetoothDevice.SERVICE_UUID))
                .build()
        )
        val settings: ScanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .build()
        // The filter asks the platform to report only devices that advertise SERVICE_UUID.
        bluetoothAdapter.bluetoothLeScanner.startScan(filters, settings, scanCallback)

        // Stop scanning after the scan period; report no results if nothing was emitted.
        Handler().postDelayed({
            bluetoothAdapter.bluetoothLeScanner.stopScan(scanCallback)
            // hasValue is true once any device has been classified, so NONE is only sent when
            // nothing was emitted.
            if (!observable.hasValue()) {
                observable.onNext(DeviceResults.NONE)
            }
        }, SCAN_PERIOD)

    }

    companion object {
        // 30 seconds.
        private const val SCAN_PERIOD = 30000L

        fun scan(
            context: Context,
            bluetoothAdapter: BluetoothAdapter,
            deviceType: DeviceType,
            userAccessToken: String
        ): Observable<DeviceResults> {
            val scanner = KeyBreezeDeviceScanner(
                context = context,
                bluetoothAdapter = bluetoothAdapter,
                deviceType = deviceType,
                userAccessToken = userAccessToken
            )
            scanner.scan()
            return scanner.observable
        }
    }
}

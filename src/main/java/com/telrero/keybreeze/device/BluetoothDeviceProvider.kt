/*
 * Opens a device connection over Bluetooth. It checks for an adapter, asks for coarse location
 * permission, asks the user to turn Bluetooth on if it is off, and only then starts a
 * KeyBreezeDeviceScanner scan. Results flow through a BehaviorSubject that is returned at once,
 * before the permission and enable steps finish. A denied permission or Bluetooth left off ends
 * that stream with an error.
 */
package com.telrero.keybreeze.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import com.telrero.keybreeze.ui.BaseActivity
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class BluetoothDeviceProvider : LocalDeviceProvider {

    override fun connect(activity: BaseActivity, deviceType: DeviceType, userAccessToken: String): Observable<DeviceResults> {
        val btManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val btAdapter = btManager.adapter
        // With no adapter, the error Observable is returned directly instead of going through the
        // subject.
        if (btAdapter == null) {
            return Observable.error(Exception("No bluetooth adapter available"))
        } else {
            // The subject replays its latest result to late subscribers, and once subscribed to
            // the scanner it passes on the scanner's items, errors and completion.
            val obs = BehaviorSubject.create<DeviceResults>()
            fun startScanning() {
                KeyBreezeDeviceScanner
                    .scan(activity, btAdapter, deviceType, userAccessToken)
                    .subscribe(obs)
            }
            activity.usePermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)) { granted ->
                if (granted) {
                    if (btAdapter.isEnabled) {
                        startScanning()
                    } else {
                        val btEnableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        activity.startActivity(btEnableIntent, { data ->
                            if (btAdapter.isEnabled)  {
                                startScanning()
                            } else {
                                obs.onError(Exception("Bluetooth is disabled"))
                            }
                        })
                    }
                } else {
                    obs.onError(Exception("Bluetooth access denied"))
                }
            }
            return obs
        }
    }

}

/*
 * Wraps a connected Bluetooth LE device as a LocalDevice that speaks one GATT service. The
 * properties read values already held on the characteristics and return at once, while the methods
 * start reads or writes and return Kovenant promises. Build instances through connect, which reads
 * the characteristics the properties rely on before it creates the wrapper. setWifi also updates
 * the held SSID value after a successful write, so ssid shows the new network without another
 * read.
 */
package com.telrero.keybreeze.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.util.UUID
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.combine.and
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap

class KeyBreezeBluetoothDevice(private val device: BluetoothLeDevice) : LocalDevice {

    /**
     * An empty value means no network is set and becomes null.
     */
    override val ssid: String? get() = device.getCharacteristic(WIFI_CHARACTERISTIC_UUID)!!.getStringValue(0)
            .let { if (it.isEmpty()) null else it }
    /**
     * A null integer, meaning the value has no byte to read, counts as having access; otherwise 0
     * is false and any other byte is true.
     */
    override val hasInternetAccess: Boolean get() = device.getCharacteristic(CONNECTED_CHARACTERISTIC_UUID)!!.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).let { if (it == null) true else it != 0 }
    override val accessToken: String?
        get() {
            // The assert only throws when JVM assertions are enabled; otherwise the token is read
            // for any device type.
            assert(deviceType == DeviceType.CAR) { "Only car dongles are paired to a user" }
            return device.getCharacteristic(ACCOUNT_CHARACTERISTIC_UUID)!!.getStringValue(0).let { if (it.isEmpty()) null else it }
        }
    override val name: String?
        get() {
            assert(deviceType == DeviceType.MVP) { "Only MVP dongles have a name" }
            // An empty name becomes null, the same as for ssid and accessToken.
            return device.getCharacteristic(NAME_CHARACTERISTIC_UUID)!!.getStringValue(0).let { if (it.isEmpty()) null else it }
        }
    /**
     * Null when DeviceType.parse does not recognise the value.
     */
    override val deviceType: DeviceType? get() = device.getCharacteristic(DEVICE_TYPE_CHARACTERISTIC_UUID)!!.getStringValue(0).let { DeviceType.parse(it) }

    override fun hasInternetAccess() = device.readBooleanCharacteristic(CONNECTED_CHARACTERISTIC_UUID)

    override fun scanWifi() = device.readStringCharacteristic(WIFI_SCAN_CHARACTERISTIC_UUID)

    /**
     * SSID and passphrase travel in one value, separated by the U+001F unit separator.
     */
    override fun setWifi(ssid: String, passphrase: String, cancelable: Boolean): Promise<Unit, Exception> = device
        .writeCharacteristic(WIFI_CHARACTERISTIC_UUID, "$ssid\u001F$passphrase")
        .then {
            // Update the locally cached characteristic value to the new SSID
            device.getCharacteristic(WIFI_CHARACTERISTIC_UUID)!!.setValue(ssid)
            // The write's own result is dropped so the promise resolves to Unit.
            Unit
        }

    override fun setAccessToken(token: String): Promise<Unit, Exception> {
        assert(deviceType == DeviceType.CAR) { "Only car dongles can be paired to a user" }
        return device.writeCharacteristic(ACCOUNT_CHARACTERISTIC_UUID, token)
    }

    override fun setName(name: String): Promise<Unit, Exception> {
        assert(deviceType == DeviceType.MVP) { "Only MVP dongles can have a name" }
        return device.writeCharacteristic(NAME_CHARACTERISTIC_UUID, name)
    }

    override fun toString(): String {
        // The token itself is never printed: a present token shows as "***" and an absent one as
        // null.
        return "EZKey Device { type = $deviceType, access token = ${if (accessToken != null) "***" else null}, ssid = $ssid, has internet = $hasInternetAccess }"
    }

    companion object {
        /**
         * Public so the scanner can filter advertisements by this service.
         */
        val SERVICE_UUID = UUID.fromString("2090c206-e6ad-43fb-a480-17703d97da53")
        private val WIFI_CHARACTERISTIC_UUID = UUID.fromString("fa21933e-5267-4bba-861b-99a2e5a605eb")
        private val WIFI_SCAN_CHARACTERISTIC_UUID = UUID.fromString("bbf8c957-57aa-4840-b3a6-165679aba921")
        private val CONNECTED_CHARACTERISTIC_UUID = UUID.fromString("f0e6c91c-88d8-430b-9dc5-4651ff2d2e39")
        private val ACCOUNT_CHARACTERISTIC_UUID = UUID.fromString("15fbf37d-f88a-4d95-b003-4f3ef23679ed")
        private val NAME_CHARACTERISTIC_UUID = UUID.fromString("4970f231-338d-4e3f-892e-caeb1d45dfd7")
        private val DEVICE_TYPE_CHARACTERISTIC_UUID = UUID.fromString("f8504590-6273-4f3c-818c-f305019de84f")

        /**
         * Reading all five characteristics in parallel with `and` means a failure in any read
         * fails the whole connect. The inner promise resolves to the wrapper, and unwrap flattens
         * the nested promise into one.
         */
        fun connect(context: Context, device: BluetoothDevice): Promise<KeyBreezeBluetoothDevice, Exception> {
            return BluetoothLeDevice.connect(context, device, SERVICE_UUID).then { bleDevice ->
                bleDevice.readStringCharacteristic(WIFI_CHARACTERISTIC_UUID)
                    .and(bleDevice.readStringCharacteristic(ACCOUNT_CHARACTERISTIC_UUID))
                    .and(bleDevice.readStringCharacteristic(NAME_CHARACTERISTIC_UUID))
                    .and(bleDevice.readStringCharacteristic(DEVICE_TYPE_CHARACTERISTIC_UUID))
                    .and(bleDevice.readStringCharacteristic(CONNECTED_CHARACTERISTIC_UUID))
                    .then { KeyBreezeBluetoothDevice(bleDevice) }
            }.unwrap()
        }
    }
}

/*
 * Plays a nearby dongle using Robolectric's Bluetooth shadows. The constructor builds one readable
 * and writable characteristic per key, holding the given texts, and puts them in a service. It
 * makes any GATT connection to the device discover that service and report connected. It also
 * registers a scan result that advertises the service UUID. Tests can then read characteristics by
 * key, read the bytes last written, or make writes fail.
 */
package com.telrero.keybreeze

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * A dongle nearby, played by Robolectric's Bluetooth shadows: it advertises the KeyBreeze service
 * and answers reads and writes of its characteristics.
 */
class BleDongle(address: String, type: String, account: String = "", name: String = "", ssid: String = "",
                internet: Boolean = false, networks: String = "Home\nOffice", offersService: Boolean = true) {
    /**
     * Each value is stored as text; connected starts empty and is replaced by the internet setter
     * during init.
     */
    private val characteristics = mapOf(
        "wifi" to ssid, "wifiScan" to networks, "connected" to "", "account" to account, "name" to name, "type" to type
    ).mapValues { (key, value) ->
        BluetoothGattCharacteristic(UUID.fromString(UUIDS.getValue(key)),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply { setValue(value) }
    }
    val device = adapter.getRemoteDevice(address)!!

    /**
     * Stored as one byte, 1 or 0, which is the form readBooleanCharacteristic reads.
     */
    var internet: Boolean = internet
        set(value) {
            field = value
            characteristics.getValue("connected").value = byteArrayOf(if (value) 1 else 0)
        }

    init {
        // Assigns through the setter, because the constructor argument alone does not run it.
        this.internet = internet
        // With offersService false the service gets a random UUID, so the app's discovery does not
        // find the service it expects.
        val service = BluetoothGattService(if (offersService) SERVICE else UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        characteristics.values.forEach { service.addCharacteristic(it) }
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            // Posted to the main looper so that the connection callback arrives after connectGatt
            // has returned.
            Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(address) }
        }
        // A 128-bit UUID is advertised with its bytes in reverse order: the least significant long
        // first, each in little-endian order.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits).array()
        // One advertising field: length 17, which is the type byte plus 16 UUID bytes, followed by
        // AD type 0x07, the complete list of 128-bit service UUIDs.
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(ScanRecord::class.java, "parseFromBytes",
            ClassParameter.from(ByteArray::class.java, byteArrayOf(17, 0x07) + uuid))
        // The scan result has an RSSI of -50 and a timestamp of 0.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -50, 0))
    }

    operator fun get(characteristic: String): String = characteristics.getValue(characteristic).getStringValue(0)

    /**
     * Read from the newest GATT connection made to the device.
     */
    val lastWrite get() = String(shadowOf(shadowOf(device).bluetoothGatts.last()).latestWrittenBytes)

    fun failWrites() = shadowOf(shadowOf(device).bluetoothGatts.last()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)

    companion object {
        val SERVICE: UUID = UUID.fromString("2090c206-e6ad-43fb-a480-17703d97da53")
        val UUIDS = mapOf(
            "wifi" to "fa21933e-5267-4bba-861b-99a2e5a605eb", "wifiScan" to "bbf8c957-57aa-4840-b3a6-165679aba921",
            "connected" to "f0e6c91c-88d8-430b-9dc5-4651ff2d2e39", "account" to "15fbf37d-f88a-4d95-b003-4f3ef23679ed",
            "name" to "4970f231-338d-4e3f-892e-caeb1d45dfd7", "type" to "f8504590-6273-4f3c-818c-f305019de84f"
        )
        val adapter: BluetoothAdapter
            get() = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

        fun bluetoothOn() = shadowOf(adapter).setEnabled(true)
    }
}

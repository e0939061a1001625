/*
 * Wraps one GATT connection in promises. connect builds the object, registers it as its own GATT
 * callback and resolves once service discovery finds the requested service. Each read or write
 * becomes an Operation in a queue. startNext starts the next operation while none is in flight,
 * and the matching read or write callback calls finish, which settles that operation's promise and
 * starts the one after it. The queue and the current slot are changed only under the object's
 * lock, because callers and GATT callbacks can reach them from different threads.
 */
package com.telrero.keybreeze.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.io.IOException
import java.util.UUID
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.then

/**
 * A GATT client for one service of a Bluetooth LE device. Android runs one GATT operation at a
 * time, so reads and writes wait their turn in a queue.
 */
class BluetoothLeDevice private constructor(private val serviceUuid: UUID) : BluetoothGattCallback() {
    /**
     * connect sets this right after construction, and every method that uses it relies on connect
     * having run first.
     */
    private lateinit var gatt: BluetoothGatt
    /**
     * Settled once: resolved in onServicesDiscovered, or rejected there or by a disconnect that
     * arrives before discovery finishes.
     */
    private val connected = deferred<BluetoothLeDevice, Exception>()
    private val queue = ArrayDeque<Operation>()
    /**
     * The operation whose GATT call is in flight; while it is non-null, startNext starts nothing
     * else.
     */
    private var current: Operation? = null

    /**
     * start issues the GATT call on the looked-up characteristic and returns whether Android
     * accepted it.
     */
    private class Operation(val uuid: UUID, val start: (BluetoothGattCharacteristic) -> Boolean) {
        val result = deferred<BluetoothGattCharacteristic, Exception>()
    }

    /**
     * The characteristic as last read or written, or null when the service has none of this UUID.
     */
    fun getCharacteristic(uuid: UUID): BluetoothGattCharacteristic? = gatt.getService(serviceUuid)?.getCharacteristic(uuid)

    /**
     * A characteristic with no value reads as an empty string instead of failing the promise.
     */
    fun readStringCharacteristic(uuid: UUID): Promise<String, Exception> =
        enqueue(uuid) { gatt.readCharacteristic(it) }.then { it.getStringValue(0) ?: "" }

    /**
     * The first byte, 0 meaning false; an empty value counts as true, as the cached value reads.
     */
    fun readBooleanCharacteristic(uuid: UUID): Promise<Boolean, Exception> =
        enqueue(uuid) { gatt.readCharacteristic(it) }
            .then { it.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).let { value -> value == null || value != 0 } }

    fun writeCharacteristic(uuid: UUID, value: String): Promise<Unit, Exception> =
        enqueue(uuid) { it.setValue(value); gatt.writeCharacteristic(it) }.then { Unit }

    /**
     * The operation is queued before anything starts, so a call made while another is in flight
     * just waits its turn; the returned promise settles when the matching callback arrives.
     */
    private fun enqueue(uuid: UUID, start: (BluetoothGattCharacteristic) -> Boolean): Promise<BluetoothGattCharacteristic, Exception> {
        val operation = Operation(uuid, start)
        synchronized(this) { queue.addLast(operation) }
        startNext()
        return operation.result.promise
    }

    /**
     * Loops so that an operation failing at once does not stall the queue; this covers a missing
     * characteristic or start returning false. For example, with the queue [missing, A], the
     * missing one is rejected, A becomes current and the loop stops.
     */
    private fun startNext() = synchronized(this) {
        while (current == null && queue.isNotEmpty()) {
            val operation = queue.removeFirst()
            val characteristic = getCharacteristic(operation.uuid)
            if (characteristic == null) {
                operation.result.reject(IOException("Characteristic ${operation.uuid} not found"))
            } else {
                current = operation
                if (!operation.start(characteristic)) finish(null, IOException("Unable to start GATT operation on ${operation.uuid}"))
            }
        }
    }

    private fun finish(characteristic: BluetoothGattCharacteristic?, error: Exception?) {
        // Takes and clears current in one step under the lock; a callback with nothing in flight,
        // such as a disconnect while idle, returns here.
        val operation = synchronized(this) { current.also { current = null } } ?: return
        // The promise is settled outside the lock, and only then does the next queued operation
        // start.
        if (characteristic != null) operation.result.resolve(characteristic) else operation.result.reject(error!!)
        startNext()
    }

    /**
     * Only GATT_SUCCESS resolves; any other status rejects, with the status number in the message.
     */
    private fun finish(characteristic: BluetoothGattCharacteristic, status: Int) =
        if (status == BluetoothGatt.GATT_SUCCESS) finish(characteristic, null)
        else finish(null, IOException("GATT operation on ${characteristic.uuid} failed: $status"))

    /**
     * Service discovery starts only after the connection is up. A disconnect rejects the
     * connection promise if it is still pending and fails the operation in flight.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            val error = IOException("Disconnected from ${gatt.device.address}")
            if (!connected.promise.isDone()) connected.reject(error)
            finish(null, error)
        }
    }

    /**
     * The connection resolves only if the wanted service is present; otherwise it is rejected and
     * the link is dropped.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (gatt.getService(serviceUuid) != null) {
            connected.resolve(this)
        } else {
            connected.reject(IOException("Service $serviceUuid not found on ${gatt.device.address}"))
            gatt.disconnect()
        }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
        finish(characteristic, status)

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
        finish(characteristic, status)

    companion object {
        /**
         * Connects, discovers the services and resolves once the given service is there.
         */
        fun connect(context: Context, device: BluetoothDevice, serviceUuid: UUID): Promise<BluetoothLeDevice, Exception> {
            val bleDevice = BluetoothLeDevice(serviceUuid)
            // autoConnect is false, so this is a direct connection attempt; gatt is stored before
            // the promise goes back to the caller.
            bleDevice.gatt = device.connectGatt(context, false, bleDevice)
            return bleDevice.connected.promise
        }
    }
}

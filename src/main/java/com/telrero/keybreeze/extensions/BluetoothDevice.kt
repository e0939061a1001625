package com.telrero.keybreeze.extensions

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID

/**
 * Standard Bluetooth Serial Port Profile UUID, used when no other service UUID is passed.
 */
val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

fun BluetoothDevice.connectToSocket(uuid: UUID = SPP_UUID): BluetoothSocket =
  try {
    createRfcommSocketToServiceRecord(uuid).apply {
      // A socket that fails to connect is closed, so it doesn't hold on to Bluetooth resources.
      try { connect() } catch (e: Exception) { close(); throw e }
    }
  } catch (e: Exception) {
    try {
      // try another method for connection, via the hidden createRfcommSocket on channel 1
      with(javaClass.getMethod("createRfcommSocket", Int::class.java) ) {
        val fallbackSocket = invoke(this@connectToSocket, 1) as BluetoothSocket
        fallbackSocket.apply {
          try { connect() } catch (e: Exception) { close(); throw e }
        }
      }
    } catch (fallbackException: Exception) {
      // Only the fallback's message is kept; the first attempt's exception is discarded.
      throw IOException(fallbackException.message)
    }
  }

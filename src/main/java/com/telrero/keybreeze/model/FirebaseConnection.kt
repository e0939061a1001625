/*
 * Tracks Firebase connectivity: a listener on .info/connected sets isConnected, whose observable
 * delegate logs and notifies every registered callback.
 */
package com.telrero.keybreeze.model

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlin.properties.Delegates

object FirebaseConnection {
  val TAG = this::class.java.simpleName!!

  /**
   * Callbacks run on every assignment, even unchanged values; replace the set to add one.
   */
  var connectedChangedListeners: Set<(Boolean) -> Unit> = setOf()

  var isConnected: Boolean by Delegates.observable(false) { _, _, value ->
    Log.d(TAG, if (value) "Firebase connected" else "Firebase disconnected")

    connectedChangedListeners.forEach {
      it(value)
    }
  }

  /**
   * Runs on first access to the object, which starts the listening.
   */
  init {
    FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(object : ValueEventListener {
      override fun onDataChange(snapshot: DataSnapshot) {
        println("Connected changed!")
        isConnected = snapshot.getValue(Boolean::class.java)!!
      }

      override fun onCancelled(error: DatabaseError) {
        Log.w(TAG, "Connected status listener cancelled")
      }
    })
  }
}

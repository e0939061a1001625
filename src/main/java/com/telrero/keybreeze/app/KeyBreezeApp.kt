/*
 * Application class that starts Kovenant and sets up preferences and configuration at launch, then
 * stops Kovenant on termination.
 */
package com.telrero.keybreeze.app

import android.support.multidex.MultiDexApplication
import com.telrero.keybreeze.utils.Config
import com.chibatching.kotpref.Kotpref
import nl.komponents.kovenant.android.startKovenant
import nl.komponents.kovenant.android.stopKovenant

class KeyBreezeApp : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        startKovenant()
        // Must run before any SavedState property is read, because the Kotpref delegates need this
        // context.
        Kotpref.init(this)
        Config.load(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        stopKovenant()
    }
}

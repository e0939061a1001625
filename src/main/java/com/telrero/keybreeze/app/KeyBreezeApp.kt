package com.telrero.keybreeze.app

import android.support.multidex.MultiDexApplication
import com.telrero.keybreeze.utils.Config
import nl.komponents.kovenant.android.KovenantAndroid

class KeyBreezeApp : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // Kovenant starts first so that work queued later in startup has a running context.
        KovenantAndroid.startKovenant()
        Config.load(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        KovenantAndroid.stopKovenant()
    }
}

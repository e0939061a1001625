package com.telrero.keybreeze.utils

import android.content.Context
import com.telrero.keybreeze.R
import java.util.Properties

/**
 * The app's settings, read from res/raw/config.properties, which ships with the app.
 */
object Config {
    /** Base URL of the company's REST API. */
    lateinit var API_HOSTNAME: String
    /** Address of the app socket. */
    lateinit var SOCKET_URL: String
    /** This app's versionName, which the socket reports to the server. */
    lateinit var APP_VERSION: String

    fun load(context: Context) {
        val settings = Properties()
        context.resources.openRawResource(R.raw.config).use { settings.load(it) }
        API_HOSTNAME = settings.getProperty("API_HOSTNAME")
        SOCKET_URL = settings.getProperty("SOCKET_URL")
        APP_VERSION = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }
}

// The app's start, as a phone would do it, with Robolectric as Android: the stand-in server
// from stubs/, KeyBreezeApp, then the manifest's launcher activity and each activity that it
// starts in turn, with the location permission granted as its user would grant it. It prints the
// visible texts and saves a PNG of the window to target/start.png. Run: see README.md.
package com.telrero.keybreeze

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telrero.keybreeze.utils.Config
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        StandInServer().start(URL(Config.API_HOSTNAME).port)
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)

        var intent = application.packageManager.getLaunchIntentForPackage(application.packageName)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            intent = shadowOf(activity).nextStartedActivity
        }

        val window = activity!!.window.decorView
        println("On the screen (${activity.javaClass.simpleName}):")
        printTexts(window)
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}

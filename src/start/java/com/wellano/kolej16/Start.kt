// The start: runs the app in its host, Robolectric, as a user would, twice. Not a test; run it with
// mvn -q test -Dtest=Start
package com.wellano.kolej16

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run if the manifest declares no launcher activity for this package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Loading the class named in the intent's component starts whichever activity the manifest
        // marks as launcher.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        for (launch in 1..2) {
            val controller = Robolectric.buildActivity(launcher, intent).setup()
            // Idling runs the work posted during setup before the URL is read.
            shadowOf(Looper.getMainLooper()).idle()
            val url = shadowOf(controller.get().findViewById<WebView>(R.id.webView)!!).lastLoadedUrl
            // lastLoadedUrl is null when the activity loaded nothing, which prints the blank
            // message.
            println("Launch $launch: " + (url?.let { "loaded $it" } ?: "the WebView stayed blank"))
        }
    }
}

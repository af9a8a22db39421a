package com.wellano.kolej16

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.WebSettings
import android.provider.Settings
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun savedToken() = context.getSharedPreferences(context.getString(R.string.FCM_PREF), 0)
        .getString(context.getString(R.string.FCM_TOKEN), null)

    private fun webViewOf(activity: WebViewActivity) = activity.findViewById<WebView>(R.id.webView)!!

    // Launched as a user would: the first launch fetches the token, the second loads the start page.
    private fun started(): ActivityController<WebViewActivity> {
        Robolectric.buildActivity(WebViewActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return Robolectric.buildActivity(WebViewActivity::class.java).setup()
    }

    private fun offlineDialog(): Pair<WebViewActivity, AlertDialog> {
        val controller = started()
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        controller.pause().resume()
        return controller.get() to ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstLaunchSavesTokenAndNextLaunchLoadsStartPage() {
        val first = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        assertNull(shadowOf(webViewOf(first)).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
        val token = savedToken()!!
        assertTrue(token.isNotEmpty())

        val webView = webViewOf(Robolectric.buildActivity(WebViewActivity::class.java).setup().get())
        assertEquals("https://app.campus.example/mobil/a/$token", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
    }

    @Test
    fun resumeWithoutNetworkShowsErrorDialog() {
        started().pause().resume()
        assertNull(ShadowDialog.getLatestDialog())

        offlineDialog().let { (activity, dialog) ->
            assertEquals("Hata", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            click(dialog, DialogInterface.BUTTON_NEGATIVE)
            assertTrue(activity.isFinishing)
        }
        offlineDialog().let { (activity, dialog) ->
            click(dialog, DialogInterface.BUTTON_NEUTRAL)
            assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        }
        offlineDialog().let { (activity, dialog) ->
            val webView = webViewOf(activity)
            val page = "https://campus.example/page"
            webView.loadDataWithBaseURL(page, "", null, null, page)
            click(dialog, DialogInterface.BUTTON_POSITIVE)
            assertEquals(page, shadowOf(webView).lastLoadedUrl)
        }
    }
}

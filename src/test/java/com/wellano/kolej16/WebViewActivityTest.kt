package com.wellano.kolej16

import android.content.Context
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun savedToken() = context.getSharedPreferences(context.getString(R.string.FCM_PREF), 0)
        .getString(context.getString(R.string.FCM_TOKEN), null)

    private fun webViewOf(activity: WebViewActivity) = activity.findViewById<WebView>(R.id.webView)!!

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
}

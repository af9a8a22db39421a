/*
 * Drives WebViewActivity under Robolectric and checks it through shadows: the start URL built from
 * the saved FCM token, the offline dialog on resume, link routing in its WebViewClient, the
 * WhatsApp intent, the progress bar, back navigation and notification clearing. Most tests start
 * from started(). offlineDialog() removes the active network after launch and then cycles pause
 * and resume, which is when the activity shows its dialog. click() idles the main looper so that
 * work posted by a button has run before the assertions.
 */
package com.wellano.kolej16

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.WebSettings
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Reads the token from the FCM_PREF preferences file under the FCM_TOKEN key, and gives null
     * until the activity has saved one.
     */
    private fun savedToken() = context.getSharedPreferences(context.getString(R.string.FCM_PREF), Context.MODE_PRIVATE)
        .getString(context.getString(R.string.FCM_TOKEN), null)

    private fun webViewOf(activity: WebViewActivity) = activity.findViewById<WebView>(R.id.webView)!!

    // Launched as a user would, a second time: the first launch saved the token.
    private fun started(): ActivityController<WebViewActivity> {
        // Idling between the two launches lets the first activity's queued token work finish
        // before the second activity is built.
        Robolectric.buildActivity(WebViewActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return Robolectric.buildActivity(WebViewActivity::class.java).setup()
    }

    private fun offlineDialog(): Pair<WebViewActivity, AlertDialog> {
        val controller = started()
        // A null active network is the offline state, and the pause and resume that follow make
        // the activity check connectivity again.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        controller.pause().resume()
        return controller.get() to ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Idling here runs what the click posted, such as a reload, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstLaunchLoadsStartPageOnceTokenIsSaved() {
        // There is one launch and one idle here, and the URL must end with the saved token: with
        // the stub, that is /mobil/a/ followed by a random UUID.
        val controller = Robolectric.buildActivity(WebViewActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val token = savedToken()!!
        assertTrue(token.isNotEmpty())

        val webView = webViewOf(controller.get())
        assertEquals("https://app.campus.example/mobil/a/$token", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
    }

    @Test
    fun resumeWithoutNetworkShowsErrorDialog() {
        // While the network is still present, a pause and resume cycle must show no dialog.
        started().pause().resume()
        assertNull(ShadowDialog.getLatestDialog())

        // Each block builds a fresh offline activity so each button is tested alone: negative
        // finishes, neutral opens the system settings and positive loads the current page again.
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
            // The base URL set here is the page that the positive button is expected to load
            // again.
            webView.loadDataWithBaseURL(page, "", null, null, page)
            click(dialog, DialogInterface.BUTTON_POSITIVE)
            assertEquals(page, shadowOf(webView).lastLoadedUrl)
        }
    }

    @Test
    fun linksLoadInsideOnlyForCampusDomainElseOpenOutside() {
        val activity = started().get()
        val webView = webViewOf(activity)
        val client = shadowOf(webView).webViewClient
        // Both the bare campus host and its www host stay in the WebView, where the client loads
        // the URL itself and returns true.
        for (url in listOf("https://campus.example/a", "https://www.campus.example/b")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            assertEquals(url, shadowOf(webView).lastLoadedUrl)
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        // A /bbb path on the campus host, other domains, a lookalike host and a tel: link all
        // leave the app as ACTION_VIEW intents, and the client still returns true.
        for (url in listOf("https://campus.example/bbb/1", "https://example.org/", "https://othercampus.example/", "tel:123")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // and the client must still return true.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
    }

    @Test
    fun whatsappLinkSendsMessageOrReloadsStartPageWithoutWhatsapp() {
        val activity = started().get()
        val webView = webViewOf(activity)
        val client = shadowOf(webView).webViewClient
        val startUrl = shadowOf(webView).lastLoadedUrl
        val link = "whatsapp://send?phone=905551112233"
        assertTrue(client.shouldOverrideUrlLoading(webView, link))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        assertEquals("com.whatsapp", intent.`package`)
        assertEquals("905551112233@s.whatsapp.net", intent.getStringExtra("jid"))
        assertEquals("app.campus.example adresinden iletişime geçiyorum. Bana yardımcı olabilir misiniz?",
            intent.getStringExtra(Intent.EXTRA_TEXT))

        // Once nothing resolves the WhatsApp intent, the client shows a toast and reloads the
        // start URL, even though another campus page was loaded in between.
        shadowOf(activity.application).checkActivities(true)
        client.shouldOverrideUrlLoading(webView, "https://campus.example/a")
        client.shouldOverrideUrlLoading(webView, link)
        assertEquals("Whatsapp yüklü değil...", ShadowToast.getTextOfLatestToast())
        assertEquals(startUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun progressBarShowsWhileAPageLoads() {
        val activity = started().get()
        val webView = webViewOf(activity)
        val progressBar = activity.findViewById<View>(R.id.progressBar)!!
        // The callbacks are called on the client directly: onPageStarted makes the bar visible and
        // onPageFinished sets it to GONE.
        shadowOf(webView).webViewClient.onPageStarted(webView, webView.url, null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun backGoesBackInWebViewElseFinishes() {
        val activity = started().get()
        val webView = webViewOf(activity)
        val startUrl = webView.url!!
        // The history holds the start URL and then one campus page, so the first back press goes
        // back one page and the second finishes the activity.
        shadowOf(webView).pushEntryToHistory(startUrl)
        shadowOf(webView).pushEntryToHistory("https://campus.example/a")
        for (finishes in listOf(false, true)) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            assertEquals(startUrl, webView.url)
            assertEquals(finishes, activity.isFinishing)
        }
    }

    @Test
    fun resumeClearsNotificationsAndPendingCount() {
        val controller = started()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // A posted notification and a non-zero count must both be cleared by a single pause and
        // resume cycle.
        manager.notify(1, Notification.Builder(context, "c").setSmallIcon(android.R.drawable.star_on).build())
        MyFirebaseMessagingService.pendingNotificationsCount = 3
        controller.pause().resume()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        assertEquals(0, MyFirebaseMessagingService.pendingNotificationsCount)
    }
}

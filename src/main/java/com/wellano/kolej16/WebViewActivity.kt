/*
 * Shows a campus web app in a full-screen WebView, opened with the push-messaging token stored in
 * shared preferences. onCreate first checks connectivity and shows a retry dialog if offline.
 * Otherwise it starts an asynchronous token fetch, configures the WebView and loads the start
 * page, but only when a token is already stored. On the first run nothing loads until tokengetir
 * saves a token and recreates the activity. A custom WebViewClient keeps campus links inside the
 * view and hands other links to outside apps. onResume clears the launcher badge and all
 * notifications each time the screen comes back.
 */
package com.wellano.kolej16

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import kotlinx.android.synthetic.main.activity_web_view.*

import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Log tag shared by every Log call in this file.
 */
private const val TAG = "Constraints"

/**
 * Single-screen host whose UI is the WebView and progress bar from activity_web_view, reached
 * through synthetic view properties.
 */
class WebViewActivity : AppCompatActivity() {
    var yeni_url = "";
    /**
     * Stops the offline dialog from appearing twice, since onResume always runs right after
     * onCreate. Once it is set to false, it stays false, so later resumes never show the dialog
     * again.
     */
    private var isAlreadyCreated: Boolean =false
    override fun onCreate(savedInstanceState: Bundle?) {
        // requestFeature must run before any content is added to the window, so it comes before
        // setContentView.
        this.window.requestFeature(Window.FEATURE_PROGRESS)
        super.onCreate(savedInstanceState)
        this.window.setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON)
        setContentView(R.layout.activity_web_view)
        isAlreadyCreated = true
        if(isAlreadyCreated&&!isNetworkAvailable()){
            isAlreadyCreated = false
            showErrorDialog("Hata", "İnternet bağlantısı yok. Lütfen internet bağlantınızı kontrol edin.", this@WebViewActivity)
        }else{
            tokengetir()
            val pref = applicationContext.getSharedPreferences(getString(R.string.FCM_PREF), Context.MODE_PRIVATE)
            // This reads the token saved by an earlier run. tokengetir's listener fires later, so
            // a new token only takes effect the next time the activity is created.
            val token = pref.getString(getString(R.string.FCM_TOKEN), "")
            // With no stored token, nothing is loaded yet; tokengetir recreates the activity once
            // it has saved the first one.
            if(token!=""){
                // Opening the screen resets the badge, the pending count and every posted
                // notification.
                ShortcutBadger.removeCount(this@WebViewActivity)
                MyFirebaseMessagingService().setPendingNotificationsCount(0)
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancelAll()
                Log.d(TAG,"tokenbudur : ***");
                val url = "https://app.campus.example/mobil/a/$token"
                // The token is removed from the end of the URL so the log never contains it.
                Log.d(TAG,"URL : ${url.removeSuffix(token.orEmpty())}***");
                webView.settings.builtInZoomControls = true
                webView.settings.setSupportZoom(false)
                webView.settings.javaScriptCanOpenWindowsAutomatically = true
                webView.settings.allowFileAccess = true
                webView.settings.domStorageEnabled = true
                webView.settings.javaScriptEnabled = true;
                webView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
                // Cached copies are used even when stale, and the network is used only when no
                // copy exists.
                webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                webView.settings.setAppCacheEnabled(true)
                webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                webView.settings.domStorageEnabled = true
                webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
                webView.settings.useWideViewPort = true
                webView.settings.savePassword = true
                webView.settings.saveFormData = true
                webView.settings.setEnableSmoothTransition(true)
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, webUrl: String?, favicon: Bitmap?) {
                        this@WebViewActivity.progressBar.visibility = View.VISIBLE
                        super.onPageStarted(view, webUrl, favicon)
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        this@WebViewActivity.progressBar.visibility = View.GONE
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        super.onReceivedError(view, request, error)
                    }

                    // Returning true means the WebView does not load the URL itself. A null URL
                    // falls through to false, so the WebView handles it.
                    override fun shouldOverrideUrlLoading(view: WebView?, webUrl: String?): Boolean {
                        if (webUrl != null) {
                            if (webUrl.startsWith("http") || webUrl.startsWith("https")
                           ){
                                val webHost = Uri.parse(webUrl).host
                                // The host must equal campus.example or end with .campus.example.
                                // For example, a.campus.example stays in the view, while
                                // xcampus.example does not match and goes to an outside app.
                                if(webHost != null && (webHost.equals("campus.example", ignoreCase = true) || webHost.endsWith(".campus.example", ignoreCase = true))){
                                    // Any campus URL containing bbb opens in an outside app
                                    // instead. Because the URL starts with http, a match can never
                                    // sit at index 0.
                                    if(webUrl.indexOf("bbb",0,false)>0){
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                                        startActivity(intent)
                                    }else{
                                        view?.loadUrl(webUrl)
                                    }
                                }else{
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                                    startActivity(intent)
                                }
                                return true
                            }else if (webUrl.startsWith("whatsapp://")){
                                webView.stopLoading()
                                try {
                                    val sanitizer = UrlQuerySanitizer(webUrl)
                                    val contact = sanitizer.getValue("phone")
                                    val sendIntent = Intent(Intent.ACTION_SEND)
                                    sendIntent.type = "text/plain"
                                    // Setting the package limits the intent to that one app. If it
                                    // is missing, startActivity throws, and the catch below runs.
                                    sendIntent.setPackage("com.whatsapp")
                                    sendIntent.putExtra("jid", "$contact@s.whatsapp.net")
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, "app.campus.example adresinden iletişime geçiyorum. Bana yardımcı olabilir misiniz?")
                                    startActivity(sendIntent)
                                } catch (e: ActivityNotFoundException) {
                                    Toast.makeText(this@WebViewActivity,"Whatsapp yüklü değil...",Toast.LENGTH_SHORT).show();
                                    // url is the start page URL from onCreate.
                                    this@WebViewActivity.webView.loadUrl(url)
                                }
                            } else {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                                try {
                                    startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    // No installed app handles this scheme; the page stays as it is.
                                }
                            }
                            return true
                        }
                        return false
                    }
                }
                this@WebViewActivity.webView.loadUrl(url)
            }
        }
    }

    /**
     * The first check repeats the one in onCreate and only fires if the flag is still true.
     * Otherwise every resume clears the badge and notifications, even when no page was loaded.
     */
    override fun onResume() {
        super.onResume()
        if(isAlreadyCreated&&!isNetworkAvailable()){
            isAlreadyCreated = false
            showErrorDialog("Hata", "İnternet bağlantısı yok. Lütfen internet bağlantınızı kontrol edin.", this@WebViewActivity)
        }else{
            ShortcutBadger.removeCount(this@WebViewActivity)
            MyFirebaseMessagingService().setPendingNotificationsCount(0)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
        }
    }

    /**
     * A network that is still connecting counts as available.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    /**
     * Back steps through the WebView history first. It is passed to the default handler, which
     * closes the activity, only when there is no page to go back to.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> if (this@WebViewActivity.webView.canGoBack()) {
                this@WebViewActivity.webView.goBack()
                return true
            } else {
                return super.onKeyDown(keyCode, event)
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Cancel finishes the activity, and Settings opens system settings while keeping the dialog
     * flow. Retry reloads whatever URL the WebView currently reports.
     */
    private fun showErrorDialog(title: String, message: String, context: Context) {
        AlertDialog.Builder(context).apply {
            setTitle(title)
            setMessage(message)
            setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    this@WebViewActivity.finish()
                }
            })
            setNeutralButton("Settings", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    startActivity(Intent(Settings.ACTION_SETTINGS))
                }
            })
            setPositiveButton("Retry", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    this@WebViewActivity.webView.loadUrl(webView.url)
                }
            })
        }.create().show()
    }
    /**
     * Fetches the instance token asynchronously and always overwrites the stored value. It
     * recreates the activity only when nothing was stored before, so onCreate can then build the
     * start URL. A failed task is only logged, leaving the stored value and the screen as they
     * are.
     */
    @SuppressLint("StringFormatInvalid")
    private fun tokengetir(){
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object :
          OnCompleteListener<InstanceIdResult> {
          override fun onComplete(task: Task<InstanceIdResult>) {
              if (!task.isSuccessful) {
                  Log.w(TAG, "getInstanceId failed", task.exception);
                  return
              }
              val token = task.result?.token
              val pref = applicationContext.getSharedPreferences(getString(R.string.FCM_PREF), Context.MODE_PRIVATE)
              // This must be read before the write below, or it would always see the new value.
              val firstToken = pref.getString(getString(R.string.FCM_TOKEN), "") == ""
              val editor = pref.edit()
              editor.putString(getString(R.string.FCM_TOKEN), token)
              // commit writes synchronously, so the recreated activity's onCreate is sure to read
              // the new token.
              editor.commit()
              // The format argument is masked, so the token itself is never logged.
              val msg = getString(R.string.msg_token_fmt, "***")
              Log.d(TAG, msg)
              // onCreate found no token and loaded nothing: run it again with the one just saved.
              if (firstToken) recreate()
          }
        })
    }
}

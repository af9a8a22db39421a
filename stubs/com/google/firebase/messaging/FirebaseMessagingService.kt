// Stand-in for Firebase Cloud Messaging's service base: the real one needs Google Play services and
// Google's servers, so it is not rebuilt. A plain Service that receives nothing.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Lacks Firebase's onMessageReceived and onNewToken callbacks.
 */
open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}

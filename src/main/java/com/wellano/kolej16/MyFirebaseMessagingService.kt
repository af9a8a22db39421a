/*
 * Keeps one process-wide pending-notification count: setPendingNotificationsCount on any instance
 * overwrites it, and WebViewActivityTest expects an activity resume to reset it to zero.
 */
package com.wellano.kolej16

import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {
    fun setPendingNotificationsCount(count: Int) {
        pendingNotificationsCount = count
    }

    companion object {
        // Shared by all instances: the activity clears it through a new instance each time.
        var pendingNotificationsCount = 0
    }
}

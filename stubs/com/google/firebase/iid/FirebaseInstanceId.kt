// Stand-in for Firebase Instance ID: the real one needs Google Play services and Google's servers, so it
// is not rebuilt. One instance per process, whose token is made at random once and handed out through a
// real play-services-tasks Task.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    /**
     * A random UUID fixed for the process, not a server-issued Firebase token.
     */
    private val token = UUID.randomUUID().toString()

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(InstanceIdResult(token))

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}

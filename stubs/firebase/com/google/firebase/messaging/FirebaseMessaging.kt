// Stand-in for Firebase Cloud Messaging, which no registry serves: getInstance() and token only.
// The token is made once at random on this device; nothing goes over the network.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * This token is new in every process; a real FCM token persists across app restarts until it
     * is rotated.
     */
    private val registrationToken = UUID.randomUUID().toString().replace("-", "")

    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}

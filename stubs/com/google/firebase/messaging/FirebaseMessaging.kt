// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's
// servers: only the registration token that MainActivity asks for.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {

    /** This process's registration token, made once at random. */
    val token: Task<String> get() = Tasks.forResult(registration)

    companion object {
        private val messaging by lazy { FirebaseMessaging() }
        private val registration by lazy {
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(96).also { SecureRandom().nextBytes(it) })
        }

        fun getInstance(): FirebaseMessaging = messaging
    }
}

// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's
// servers: Firebase's app registry, with only the member that MainActivity calls.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private val default by lazy { FirebaseApp() }

        /** The default app when the app's google_app_id string is set, as Firebase's start-up reads it; else none. */
        fun getApps(context: Context): List<FirebaseApp> {
            val id = context.resources.getIdentifier("google_app_id", "string", context.packageName)
            return if (id != 0 && context.getString(id).isNotEmpty()) listOf(default) else emptyList()
        }
    }
}

// Stand-in for Firebase Cloud Messaging, whose push service cannot be reached here: the token is
// generated on the device, once per installation.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import it.calmerel.interventi.App
import java.util.UUID

class FirebaseMessaging private constructor() {
    fun getToken(): Task<String> {
        val prefs = App.instance.getSharedPreferences("push", 0)
        val token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("token", it).apply()
        }
        // Already completed here, unlike Firebase, whose getToken Task completes asynchronously.
        return Tasks.forResult(token)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

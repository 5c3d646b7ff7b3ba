/*
 * Requests the current Firebase Messaging token and, only on success, passes it to a
 * LoginTokenHandler built from the same repository and login response.
 */
package it.calmerel.interventi.service

import com.google.firebase.messaging.FirebaseMessaging
import it.calmerel.interventi.models.LoginOut
import retrofit2.Response

internal class LoginTokenListener(
    private val repository: AppRepository,
    private val response: Response<LoginOut>,
) {
    fun start() {
        val handler = LoginTokenHandler(repository, response)
        FirebaseMessaging.getInstance()
            .getToken()
            .addOnSuccessListener { token ->
                handler.invoke(token)
            }
    }
}

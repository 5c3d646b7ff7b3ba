/*
 * Turns the login response into a callback for a messaging token; each call launches, in the
 * app-wide scope, a save pairing the token with that login.
 */
package it.calmerel.interventi.service

import androidx.lifecycle.lifecycleScope
import it.calmerel.interventi.App
import it.calmerel.interventi.models.LoginOut
import kotlinx.coroutines.launch
import retrofit2.Response

internal class LoginTokenHandler(
    private val repository: AppRepository,
    private val response: Response<LoginOut>,
) : (String) -> Unit {
    override fun invoke(token: String) {
        App.instance.lifecycleScope.launch {
            LoginTokenSaver(repository, token, response).save()
        }
    }
}

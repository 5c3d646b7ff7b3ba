/*
 * Posts the messaging token with the login body's tok, which is null when the response has no
 * body.
 */
package it.calmerel.interventi.service

import it.calmerel.interventi.models.LoginOut
import retrofit2.Response

internal class LoginTokenSaver(
    private val repository: AppRepository,
    private val token: String,
    private val response: Response<LoginOut>,
) {
    suspend fun save() {
        repository.apiPoloTokenAddPost(token, response.body()?.tok)
    }
}

/*
 * Sends the login and, on success, starts messaging-token registration in the app-wide scope
 * without waiting for it. It then downloads each company's logo to a local file and returns the
 * original response. Logos are fetched one at a time on the IO dispatcher with a dedicated client
 * that has short timeouts, and a failing logo is only logged.
 */
package it.calmerel.interventi.service

import androidx.lifecycle.lifecycleScope
import it.calmerel.interventi.App
import it.calmerel.interventi.data.LOCAL_PATH
import it.calmerel.interventi.models.LoginModel
import it.calmerel.interventi.models.LoginOut
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Response
import timber.log.Timber

internal class LoginRequest(
    private val repository: AppRepository,
    private val model: LoginModel,
) {
    suspend fun send(): Response<LoginOut> {
        val response = repository.apiProvider.login(model)
        if (response.isSuccessful) {
            // Launched, not awaited, so token registration runs alongside the logo downloads.
            App.instance.lifecycleScope.launch {
                LoginTokenListener(repository, response).start()
            }
            val httpClient =
                OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .build()
            // Off the main thread, where the suspended login resumes and Android refuses network
            // calls.
            withContext(Dispatchers.IO) { for (rif in response.body()?.aziendeColl.orEmpty()) {
                // Entries lacking a URL or company reference, or whose URL does not start with
                // http, are skipped; the trimmed reference names the file, so " 01 " becomes
                // logo_01.jpg.
                if (rif.pilogurl.isNullOrBlank()) continue
                if (rif.pirifazi.isNullOrBlank()) continue
                if (rif.pilogurl?.startsWith("http") != true) continue
                try {
                    val logoLocal = File(App.instance.filesDir, "$LOCAL_PATH/logo_${rif.pirifazi?.trim()}.jpg")
                    Timber.d("Download ${rif.pilogurl}")
                    val request = Request.Builder().url(rif.pilogurl.orEmpty().trim()).build()
                    val resp = httpClient.newCall(request).execute()
                    // A missing body or a code outside 200..299 skips this logo and leaves any
                    // earlier saved file in place.
                    if (resp.body == null || resp.code !in 200..299) {
                        Timber.e(resp.message)
                        resp.close()
                        continue
                    }
                    // The folder is created only after a good response, and any older logo is
                    // deleted before writing.
                    File(App.instance.filesDir, LOCAL_PATH).mkdirs()
                    if (logoLocal.exists()) {
                        logoLocal.delete()
                    }
                    val input = resp.body!!.byteStream()
                    // Closing the response releases its body stream and connection.
                    resp.use { FileOutputStream(logoLocal).use { output ->
                        val buffer = ByteArray(8 * 1024)
                        var bytesRead: Int
                        // Copies in 8 KB chunks until read returns -1 at end of stream.
                        while (input.read(buffer).also { bytesRead = it } >= 0) {
                            output.write(buffer, 0, bytesRead)
                        }
                    } }
                } catch (ex: Exception) {
                    // Any exception is logged and the loop goes on to the next company, so a bad
                    // logo does not fail the login.
                    Timber.e(ex)
                }
            } }
        }
        // Returned unchanged whether or not the login succeeded.
        return response
    }
}

/*
 * Credentials posted as JSON to the login call.
 */
package it.calmerel.interventi.models

import com.google.gson.annotations.SerializedName

data class LoginModel(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
)

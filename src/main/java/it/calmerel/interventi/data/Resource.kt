/*
 * Wraps the outcome of an asynchronous call as a status with optional data and error, which the
 * view models post to the screens. ErrorState carries the failure details. InputData and
 * CheckStatus are small mutable holders for a form field and a checkbox.
 */
package it.calmerel.interventi.data

enum class Status { SUCCESS, ERROR, LOADING }

class Resource<T>(val status: Status, val data: T?, val error: ErrorState? = null) {
    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data)
        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data)
        fun <T> error(error: ErrorState?, data: T? = null): Resource<T> = Resource(Status.ERROR, data, error)
    }
}

/**
 * What went wrong with a call: no connection, or the server's status with its message
 * (err_title) and detail (err_detail).
 */
class ErrorState(
    val connectionError: Boolean = false,
    val status: Int? = null,
    val message: String? = null,
    val detail: String? = null,
    val errors: Map<String, List<String>>? = null,
) {
    /**
     * Returns the detail on its own line, ready to append to the message. A null or blank detail
     * returns an empty string, so no empty line is added.
     */
    fun newLineErrorDett(): String = if (detail.isNullOrBlank()) "" else "\n$detail"
}

class InputData(var text: String?, var hint: String?)

class CheckStatus(val title: String?, var checked: Boolean = false, val required: Boolean = false)

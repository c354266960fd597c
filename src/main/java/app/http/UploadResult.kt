package app.http

import com.google.gson.Gson

/**
 * The outcome of a request: its data on success, else the kind of failure and its error.
 */
class UploadResult<T> private constructor(val data: T?, val errorType: ErrorType?, val error: AdError?) {

    val isSuccess: Boolean get() = errorType == null
    val isNetworkError: Boolean get() = errorType == ErrorType.NETWORK_ERROR
    val isServerError: Boolean get() = errorType == ErrorType.SERVER_ERROR
    val isInternalError: Boolean get() = errorType == ErrorType.INTERNAL_ERROR

    companion object ApiResultFactory {
        fun <T> success(data: T) = UploadResult(data, null, null)

        fun <T> failure(type: ErrorType, error: AdError) = UploadResult<T>(null, type, error)

        /** A body read as text, or as JSON of any other type. */
        inline fun <reified T> parse(body: String): UploadResult<T> = parse(body, T::class.java)

        fun <T> parse(body: String, type: Class<T>): UploadResult<T> =
            success(if (type == String::class.java) type.cast(body) else Gson().fromJson(body, type))
    }
}

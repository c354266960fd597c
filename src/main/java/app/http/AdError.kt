package app.http

/**
 * An error of an ad or upload request: the HTTP status (or -1) and its message.
 */
class AdError(val code: Int, val message: String, val type: AdError.ErrorType = AdError.ErrorType.NOT_DEFINED) {

    constructor(message: String) : this(-1, message)

    constructor(exception: Exception) : this(-1, exception.toString())

    enum class ErrorType { NOT_DEFINED }

    val errorString: String
        get() = "Error $code: $message"

    companion object ErrorFactory {
        /** An error response's body is its message. */
        fun fromResponse(code: Int, body: String) = AdError(code, body)
    }
}

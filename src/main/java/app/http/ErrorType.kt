/*
 * Failure kinds an UploadResult can carry; a null type there means success.
 */
package app.http

enum class ErrorType {
    NETWORK_ERROR, INTERNAL_ERROR, SERVER_ERROR
}

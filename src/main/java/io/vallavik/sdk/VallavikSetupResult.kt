package io.vallavik.sdk

import androidx.annotation.Keep

/**
 * Result of an Vallavik SDK setup request.
 */
@Keep
sealed class VallavikSetupResult<out R> {
    /**
     * Vallavik SDK setup successful result.
     * @property [data] The result wrapped within the `data` field.
     */
    @Keep
    data class Success<out T> internal constructor(val data: T) : VallavikSetupResult<T>()

    /**
     * Vallavik SDK setup unsuccessful result.
     * @property [error] The error status message wrapped within the `error` field.
     */
    @Keep
    data class Error internal constructor(val error: String) : VallavikSetupResult<Nothing>()
}

/*
 * Closed outcome: Success carrying data, or Failure carrying an AdError.
 */
package ad.network

import app.http.AdError

sealed class Result2<out T> {

  data class Success<out T>(val data: T) : Result2<T>()

  data class Failure(val error: AdError) : Result2<Nothing>()

}

/*
 * Loads a VAST tag as a string, turning missing response data into a Failure with code -1 and
 * NOT_DEFINED type before notifying the callback.
 */
package ad.webview

import app.http.AdError
import app.http.AdError.ErrorType
import ad.network.Result2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VastTagFetcher(
    private val service: AdClient,
    private val url: String,
    private val callback: (Result2<String>) -> Unit
) {

    suspend fun fetch() {
        val response = service.apiClient.getServiceResponse<String>(url).data
        val result = response?.let {
            Result2.Success(response)
        } ?: Result2.Failure(AdError(-1, "Couldn't load vastTagXML", ErrorType.NOT_DEFINED))
        // The result is delivered on the main dispatcher, regardless of which dispatcher the
        // caller runs fetch on.
        withContext(Dispatchers.Main) {
            callback(result)
        }
    }

}

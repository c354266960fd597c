/*
 * Turns an endpoint string into an android.net.Uri without validating it.
 */
package analytics

import android.net.Uri

object UriUtils {
    fun toUri(endpoint: String): Uri = Uri.parse(endpoint)
}

/*
 * Fetches JSON from the ad backend with HTTPS GETs and wraps each outcome in an UploadResult.
 * Callers get an instance through factory. initContainer and getExternalIp build URLs and funnel
 * into getServiceResponse. It maps selected status codes and exceptions to typed failures and
 * parses any other body into the requested class.
 */
package ad.network

import android.content.Context
import android.net.Uri

import app.http.AdError
import app.http.ErrorType
import app.http.HttpConnector
import app.http.UploadResult
import app.serial.SingletonHolder
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.adnetwork.models.container.Container
import io.vallavik.sdk.internal.Configuration
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection

class AdNetworkClient private constructor(context: Context){

  /**
   * One connector per client, shared by every request this instance makes.
   */
  private val manager = HttpConnector.getInstance(context)

  /**
   * Holder type whose instance is built by passing a Context to the private constructor; factory
   * is the shared holder.
   */
  class BidClientFactory : SingletonHolder<AdNetworkClient, Context>(::AdNetworkClient)

  companion object {
    @JvmStatic
    val factory = BidClientFactory()
  }

  /** The container (ad-network settings and inventories) of one write key. */
  fun initContainer(containerId: String, endpoint: String): UploadResult<Container> =
    getServiceResponse("$endpoint/${Configuration.Environment.API_VERSION}/containers/$containerId")

  /** The trace text whose "ip=" line holds the device's public address. */
  fun getExternalIp(): UploadResult<String> =
    getServiceResponse("${Configuration.Environment.PRODUCTION.initContainerEndpoint}/cdn-cgi/trace")

  /**
   * Reified overload where the caller's expected result type picks the Class, so initContainer's
   * declared return type makes the body parse as Container.
   */
  inline fun <reified T> getServiceResponse(url: String): UploadResult<T> = getServiceResponse(url, T::class.java)

  /** A GET of url: 204, 400 and 500 are failures, any other body is read as type. */
  fun <T> getServiceResponse(url: String, type: Class<T>): UploadResult<T> {
    // Declared outside try so finally can disconnect it; it stays null if openConnection throws.
    var connection: HttpsURLConnection? = null
    return try {
      connection = manager.openConnection(Uri.parse(url))
      val statusCode = connection.responseCode
      // The body is read for every status, but only the 400 branch and the parse branch use the
      // text.
      val content = InputStreamReader(manager.getInputStream(connection)).readText()
      when (statusCode) {
        HttpURLConnection.HTTP_NO_CONTENT -> UploadResult.failure(ErrorType.SERVER_ERROR, AdError(statusCode, "No Content"))
        HttpURLConnection.HTTP_BAD_REQUEST -> UploadResult.failure(ErrorType.INTERNAL_ERROR, AdError.fromResponse(statusCode, content))
        HttpURLConnection.HTTP_INTERNAL_ERROR -> UploadResult.failure(ErrorType.SERVER_ERROR, AdError(statusCode, "Server Internal Error"))
        else -> UploadResult.parse(content, type)
      }
    } catch (e: IOException) {
      UploadResult.failure(ErrorType.NETWORK_ERROR, AdError(e))
    } catch (e: Exception) {
      Vallavik.error(e, "getServiceResponse error")
      UploadResult.failure(ErrorType.INTERNAL_ERROR, AdError(-1, "Internal Server Error"))
    } finally {
      connection?.disconnect()
    }
  }
}

package ad.network

import android.content.Context

import app.http.HttpConnector
import app.serial.SingletonHolder

/**
 * Instances come only through factory, because the constructor is private.
 */
class AdNetworkClient private constructor(context: Context){

  private val manager = HttpConnector.getInstance(context)

  class BidClientFactory : SingletonHolder<AdNetworkClient, Context>(::AdNetworkClient)

  companion object {
    @JvmStatic
    val factory = BidClientFactory()
  }

}

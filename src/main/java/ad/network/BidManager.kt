/*
 * Runs an ad auction for one placement. requestBid checks capping and the stored ad network
 * container, then fills the first impression of the caller's BidRequest from the inventory
 * metadata. It builds a list of endpoints: the core server, plus each inventory platform that has
 * a url. BidFlow then posts that same request object to each endpoint in turn. The successful
 * responses are flattened into bids, filtered by floor price and sorted so the highest price wins.
 * When no bid is usable, the inventory's pass-back markup is returned as a synthetic bid; failing
 * that, a BID_ERROR event is logged.
 */
package ad.network

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.http.AdError
import app.http.ErrorType
import app.http.HttpConnector
import app.http.UploadResult
import ad.webview.AdFormat
import analytics.BatchDispatcher
import analytics.Cartographer
import analytics.CappingManager
import analytics.PackageUtils
import app.serial.AnnotationExclusionStrategy
import app.serial.SingletonHolder
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.api.BidResponse
import io.vallavik.sdk.adnetwork.models.bid.ApplicationInfo
import io.vallavik.sdk.adnetwork.models.bid.Bid
import io.vallavik.sdk.adnetwork.models.bid.BidBatchType
import io.vallavik.sdk.adnetwork.models.bid.Device
import io.vallavik.sdk.adnetwork.models.bid.Impression
import io.vallavik.sdk.adnetwork.models.bid.PreBid
import io.vallavik.sdk.adnetwork.models.bid.User
import io.vallavik.sdk.adnetwork.models.container.Container
import io.vallavik.sdk.analytics.Traits
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the HTTP connector and serializer shared by requestBid and its nested BidFlow collector,
 * which reads both through the bidManager reference.
 */
class BidManager(val context: Context) {

    private val httpConnector = HttpConnector.getInstance(context)

    /**
     * Serializes request bodies and logged event payloads. Responses are parsed with a plain Gson
     * inside the collector, so this exclusion strategy applies only to outgoing JSON.
     */
    private val gson: Gson = GsonBuilder()
            .setExclusionStrategies(AnnotationExclusionStrategy())
            .create()

    /**
     * Mutates bidRequest in place (banner or video fields, user id, impression extension) and
     * expects at least one impression, since impressions!! and first() throw otherwise. It returns
     * Success with the winning or pass-back bid, or Failure when capping, container, inventory or
     * format checks fail or no ad is available.
     */
    suspend fun requestBid(id: Int, adFormat: AdFormat, adSize: AdSize?, bidRequest: BidRequest): Result2<Bid> {

        // Check local capping status
        val capping = CappingManager.getInstance(context).capping
        // A capping status of 1 stops the auction before any network call or event is made.
        if (capping != null && capping.status == 1) {
            return Result2.Failure(AdError(-1, "Client is in blacklist", AdError.ErrorType.NOT_DEFINED))
        }

        // Check the container status and get its local core config
        
        val container = Vallavik.getInstance(context).getAdNetworkContainer() ?: return Result2.Failure(AdError(-1, "Not found container", AdError.ErrorType.NOT_DEFINED))
        val coreConfig = container.core

        // Find the inventory for this placement
        val inventory = container.inventories.firstOrNull { it.id == id } ?: return Result2.Failure(AdError(-1, "Couldn't find any inventory", AdError.ErrorType.NOT_DEFINED))

        // An inventory with a null format accepts every ad format.
        if (inventory.format != null && inventory.format != adFormat.value) {
            return Result2.Failure(AdError("Inventory not support this format: ${adFormat.value}"))
        }

        val metadata = inventory.metadata

        // An explicit adSize overrides the inventory size. For example, adSize null and metadata
        // width 320 gives width 320. The block only runs if the impression already carries a
        // banner object.
        if (adFormat == AdFormat.BANNER) {
            bidRequest.impressions!!.first().banner?.apply {
                width = adSize?.width ?: metadata.width
                height = adSize?.height ?: metadata.height
            }
        }

        if (adFormat == AdFormat.VIDEO) {
            bidRequest.apply {
                bidRequest.impressions!!.first().video?.apply {
                    width = adSize?.width ?: metadata.width
                    height = adSize?.height ?: metadata.height
                    // Without configured mimes the video defaults to mp4 only. All other video
                    // fields are copied from metadata as they are, nulls included.
                    mimes = metadata.mimes ?: listOf("video/mp4")
                    linearity = metadata.linearity
                    skip = metadata.skip
                    skipMin = metadata.skipMin
                    skipAfter = metadata.skipAfter
                    startDelay = metadata.startDelay
                    minBitrate = metadata.minBitrate
                    maxBitrate = metadata.maxBitrate
                    minDuration = metadata.minDuration
                    maxDuration = metadata.maxDuration
                    protocols = metadata.protocols
                    loop = metadata.loop
                }
            }
        }

        // apply changes the inventory's own platform objects. url becomes null when the container
        // lists no platform with that id, and such a platform gets no endpoint.
        val platformConfigs = inventory.platforms?.map { platformConfig ->
            val config = container.platforms?.firstOrNull { it.id == platformConfig.id }
            platformConfig.apply {
                url = config?.url
            }
        }

        // The core endpoint is always first, so it is requested before any platform and is never a
        // direct deal. A platform with dealType above 0 becomes a direct-deal endpoint.
        val endpoints = arrayListOf<Endpoint>(Endpoint("core", coreConfig.url, "core", false)).apply {
            platformConfigs?.filter { it.url != null }?.forEach {
                this.add(Endpoint(it.id, it.url!!, "dsp", it.dealType > 0))
            }
        }

        // Read the stored traits of this container to get the anonymous user id

        val publisherId = container.tag!!
        val key = "traits-$publisherId"
        // Stored traits that fail to parse with an IOException count as absent, which leaves
        // userId null; the request and its events then go out without one.
        val traits = PackageUtils.preferences(context, publisherId).getString(key, null)?.let {
            try { Traits(Cartographer.DEFAULT.parse(it).toMutableMap()) } catch (ignore: IOException) { null }
        }
        val userId = traits?.anonymousId()

        // Update user identified into bidRequest object
        bidRequest.user?.userId = userId

        val dispatcher = BatchDispatcher.getInstance(context)

        // BidFlow is cold: nothing is sent until collect runs below.
        val flow = BidFlow(endpoints.asFlow(), this, bidRequest, container, id, dispatcher, userId)
        val responses = arrayListOf<Pair<String, BidResponse>>()

        // All endpoints share one 2500 ms budget. On timeout the block returns null, responses
        // keeps what already arrived, and endpoints not yet reached are not requested.
        withTimeoutOrNull(2500L) {
            flow.collect {
                val dealId = it.first
                val result = it.second
                val response = result.data
                // Failed results and successes without parsed data are dropped here. Only usable
                // responses produce a BID_RESPONSE event.
                if (result.isSuccess && response != null) {
                    responses.add(dealId to response)
                    dispatcher.enqueue(BidBatchType.BID_RESPONSE, userId, gson.toJson(response))
                }
            }
        }

        // When an endpoint is a direct deal, only its response is used. If that endpoint gave no
        // successful response within the time limit, there are no bids.
        val directDeal = endpoints.firstOrNull { it.directDeal }
        // Each bid is paired with the id of the endpoint that returned it, for the winner lookup
        // further down.
        val bids = arrayListOf<Pair<String, Bid>>()
        (if(directDeal != null) {
            listOfNotNull(responses.firstOrNull {
                it.first == directDeal.id
            })
        } else {
            responses
        }).forEach { response ->
            response.second.seatBids?.forEach { seatBid ->
                seatBid.bids.forEach { bid ->
                    bids.add(response.first to bid)
                }
            }
        }

        // Keep only the bids at or above the floor price
        val floorPrice = inventory.floorPrice
        // The floor is inclusive. With floor 1.0, bids of 0.5, 2.0 and 1.0 leave 2.0 and 1.0.
        val filteredBids = bids.filter {
            it.second.price >= floorPrice
        }.toMutableList()

        if(filteredBids.count() > 1) {
            // The sort is stable, so equal prices keep endpoint order and the core endpoint's bid
            // wins a tie.
            filteredBids.sortWith(compareByDescending { it.second.price })
        }

        return when (val firstBid = filteredBids.firstOrNull()) {
            null -> {
                // Check pass back
                val passBack = inventory.metadata.passBack
                if (!passBack.isNullOrEmpty()) {
                    // The pass-back bid gets random ids and carries the inventory's pass-back
                    // markup as adm.
                    val passBackBid = Bid(UUID.randomUUID().toString(), UUID.randomUUID().toString())
                    passBackBid.adm = passBack
                    // Attach the bid request id
                    passBackBid.bidRequestId = bidRequest.requestId
                    Result2.Success(passBackBid)
                } else {
                    dispatcher.enqueue(BidBatchType.BID_ERROR, userId, gson.toJson(mapOf<String, Any?>(
                        "bid_request_id" to bidRequest.requestId,
                        "error_code" to "04-NO_CONTENT",
                        "error_reason" to "no adm or no src or src no url to request ad",
                    )))
                    Result2.Failure(AdError(-1, "No available ads", AdError.ErrorType.NOT_DEFINED))
                }
            }
            else -> {
                // Only the top bid is checked for markup. If it has no adm, lower-priced bids are
                // not tried and the pass-back path is used instead.
                if (firstBid.second.adm != null) {
                    val bid = firstBid.second

                    // The dsp fields come from matching the winning endpoint id against
                    // platformConfigs. A bid from the core endpoint leaves them null unless a
                    // platform shares the id core.
                    dispatcher.enqueue(BidBatchType.BID_WINNER, userId, gson.toJson(mapOf<String, Any?>(
                        "id" to bid.id,
                        "imp_id" to bid.impId,
                        "price" to bid.price,
                        "adm" to bid.adm,
                        "dsp_id" to platformConfigs?.firstOrNull { it.id == firstBid.first }?.id,
                        "dsp_name" to platformConfigs?.firstOrNull { it.id == firstBid.first }?.name,
                        "is_header_bidding" to (platformConfigs?.firstOrNull { it.id == firstBid.first }?.headerBidding == 1),
                        "container_id" to container.tag,
                        "inventory_id" to inventory.id,
                    )))

                    // Attach the bid request id
                    bid.bidRequestId = bidRequest.requestId
                    Result2.Success(firstBid.second)
                } else {
                    // Check pass back
                    val passBack = inventory.metadata.passBack
                    if (!passBack.isNullOrEmpty()) {
                        val passBackBid = Bid(UUID.randomUUID().toString(), UUID.randomUUID().toString())
                        passBackBid.adm = passBack
                        // Attach the bid request id
                        passBackBid.bidRequestId = bidRequest.requestId
                        Result2.Success(passBackBid)
                    } else {
                        // Log have no adm or no src or src no url to request ad
                        dispatcher.enqueue(BidBatchType.BID_ERROR, userId, gson.toJson(mapOf<String, Any?>(
                            "bid_request_id" to bidRequest.requestId,
                            "error_code" to "04-NO_CONTENT",
                            "error_reason" to "no adm or no src or src no url to request ad",
                        )))
                        Result2.Failure(AdError(-1, "No available ads", AdError.ErrorType.NOT_DEFINED))
                    }
                }
            }
        }
    }

    /**
     * Builds a request with fresh UUIDs, one impression, an empty User and the AdRequest context
     * as extensions. Call this before requestBid, which relies on the impressions array.
     */
    fun createBidRequest(request: AdRequest): BidRequest {
        return BidRequest(UUID.randomUUID().toString()).apply {
            device = Device.getInstance(context)
            app = ApplicationInfo.getInstance(context)
            impressions = arrayOf(Impression(UUID.randomUUID().toString()))
            user = User()
            extensions = request.context
        }
    }

    /**
     * A Flow that turns each Endpoint from source into one HTTP round trip and emits the endpoint
     * id with its UploadResult. Collecting it again repeats every request.
     */
    class BidFlow(private val source: Flow<Endpoint>, private val bidManager: BidManager, private val request: BidRequest, private val container: Container, private val id: Int, private val dispatcher: BatchDispatcher, private val userId: String?) : Flow<Pair<String, UploadResult<BidResponse>>> {

        override suspend fun collect(collector: FlowCollector<Pair<String, UploadResult<BidResponse>>>) {
            // Endpoints are handled one at a time, because each emit suspends until its request
            // finishes and the result is passed downstream.
            source.collect(BidRequestCollector(collector, bidManager, request, container, id, dispatcher, userId))
        }

        private class BidRequestCollector(private val downstream: FlowCollector<Pair<String, UploadResult<BidResponse>>>,
                                          private val bidManager: BidManager,
                                          private val request: BidRequest,
                                          private val container: Container,
                                          private val id: Int,
                                          private val dispatcher: BatchDispatcher,
                                          val userId: String?) : FlowCollector<Endpoint> {
            override suspend fun emit(value: Endpoint) {
                val endpoint = value
                val uri = Uri.parse(endpoint.url)

                // The extension is written onto the shared request. Because core is first, the
                // extension stays on the request for every later platform endpoint as well.
                if(endpoint.type == "core") {
                    val position = container.position
                    request.impressions?.first()?.extension = Impression.Extension().apply {
                        preBid = PreBid()
                        aiCactusAd = Impression.Extension.AiCactusAd().apply {
                            this.position = position
                            inventoryId = id
                            slots = listOf()
                        }
                    }
                }

                // The body is serialized per endpoint, after any extension change, so each post
                // reflects the request's state at that moment.
                val body = bidManager.gson.toJson(request)
                val headers = emptyMap<String, String>()
                val data = body.toByteArray()

                var connection: HttpsURLConnection? = null

                val result: UploadResult<BidResponse> = try {
                    // The body length is passed when the connection is opened and the headers are
                    // set before connect(). The data is then written to the output stream.
                    connection = bidManager.httpConnector.openConnection(uri, data.size).also {
                        HttpConnector.setHeaders(it, headers)
                        it.connect()
                    }

                    val os = connection.outputStream
                    os.write(data)
                    os.flush()

                    val statusCode = connection.responseCode
                    try {
                        val inputStream: InputStream = bidManager.httpConnector.getInputStream(connection)
                        val content = InputStreamReader(inputStream).readText()
                        val parser = Gson()
                        // Only 204, 400 and 500 are treated as failures. Every other status is
                        // parsed as a BidResponse. Empty content parses to null, giving a success
                        // with no data that requestBid ignores. Malformed JSON throws a non-IO
                        // exception and lands in the INTERNAL_ERROR branch.
                        when (statusCode) {
                            HttpURLConnection.HTTP_NO_CONTENT -> UploadResult.failure(ErrorType.SERVER_ERROR,
                                AdError(statusCode, "No Content", AdError.ErrorType.NOT_DEFINED)
                            )
                            HttpURLConnection.HTTP_BAD_REQUEST -> UploadResult.failure(ErrorType.INTERNAL_ERROR,
                                AdError.ErrorFactory.fromResponse(statusCode, content)
                            )
                            HttpURLConnection.HTTP_INTERNAL_ERROR -> UploadResult.failure(ErrorType.SERVER_ERROR,
                                AdError(statusCode, "Server Internal Error", AdError.ErrorType.NOT_DEFINED)
                            )
                            else -> {
                                val response = parser.fromJson(content, BidResponse::class.java)
                                UploadResult.success(response)
                            }
                        }
                    } catch (e: Exception) {
                        Vallavik.error(e, "getServiceResponse error")
                        // Failures while reading the body, such as a read timeout, are reported as
                        // network errors.
                        if (e is IOException) { // IOException includes timeout exception
                            UploadResult.failure(ErrorType.NETWORK_ERROR,
                                AdError(e)
                            )
                        } else {
                            UploadResult.failure(ErrorType.INTERNAL_ERROR,
                                AdError(-1, "Internal Server Error", AdError.ErrorType.NOT_DEFINED)
                            )
                        }
                    }
                } catch (e: IOException) {
                UploadResult.failure(ErrorType.NETWORK_ERROR,
                        AdError(-1, e.toString(), AdError.ErrorType.NOT_DEFINED)
                    )
                } finally {
                    // Runs on success and on either failure path, so the connection is released
                    // before the result is emitted.
                    connection?.disconnect()
                }

                //Enqueue send on batch
                dispatcher.enqueue(BidBatchType.BID_REQUEST, userId, bidManager.gson.toJson(mapOf<String, Any?>(
                    "id" to request.requestId,
                    "imp" to request.impressions,
                )))

                // Hands the pair to requestBid's collect block. Cancellation from its timeout
                // surfaces at this suspension point or at the next endpoint.
                downstream.emit(endpoint.id to result)
            }
        }
    }

    /**
     * Gives one BidManager per process through getInstance(context).
     */
    companion object : SingletonHolder<BidManager, Context>(::BidManager)
}

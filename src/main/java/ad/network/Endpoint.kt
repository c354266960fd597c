/*
 * Value holding an endpoint's id, URL, type string and direct-deal flag.
 */
package ad.network

data class Endpoint(
  val id: String,
  val url: String,
  val type: String,
  val directDeal: Boolean
)

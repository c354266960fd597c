/*
 * Kinds of ad tracking event; BidCallback sends VIEWABLE after attaching the markup.
 */
package io.vallavik.sdk.adnetwork.ads

enum class AdTrackerType {
    VIEWABLE, CLICKED, RENDERED
}

/*
 * Gathers device, network, app and channel details into the ValueMap it extends, with each collect
 * method building one nested map or value and storing it under its own key. collectDeviceInfo puts
 * a DeviceMap under "device", which AdvertisingIdCollector later fetches and adds to. The other
 * collectors read platform services from the Application passed in and write independently of one
 * another.
 */
package app.events

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import analytics.PackageUtils
import io.vallavik.sdk.analytics.Traits
import io.vallavik.sdk.internal.ValueMap
import java.util.AbstractMap

class DeviceInfoCollector(delegate: AbstractMap<String, Any?>) : ValueMap(delegate) {
    companion object MapUtils {
        /**
         * Null or empty values are stored as the string "undefined", so the key is always present;
         * for example, a null versionName yields "version" = "undefined".
         */
        public fun putOrUndefined(target: MutableMap<String, Any?>, key: String, value: CharSequence?) {
            if (value.isNullOrEmpty()) {
                target[key] = "undefined"
            } else {
                target[key] = value
            }
        }
    }

    fun collectDeviceInfo(optOut: Boolean) {
        val device = DeviceMap()
        // Opting out stores an empty id; otherwise the anonymousId of the "traits" map is used, or
        // null when no traits map is found.
        val id = if (optOut) "" else this.getValueMap("traits", Traits::class.java)?.anonymousId()
        device.put("id", id)
        device.put("manufacturer", Build.MANUFACTURER)
        device.put("model", Build.MODEL)
        device.put("name", Build.DEVICE)
        device.put("type", "android")
        this["device"] = device
    }

    class DeviceMap : ValueMap() {
        /**
         * Returns this map itself whatever super.putValue returns, so chained puts stay on the
         * DeviceMap.
         */
        override fun putValue(key: String, value: Any?): ValueMap {
            super.putValue(key, value)
            return this
        }
    }

    fun collectNetworkInfo(context: Application) {
        val network = mutableMapOf<String, String?>()

        // We can only get network information if `android.permission.ACCESS_NETWORK_STATE` is
        // granted. Otherwise, the connection entries are left out.
        if (PackageUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE, 0)) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            var wifiConnected: Boolean
            var btConnected: Boolean
            var cellularConnected: Boolean
            // API 23 and later read only the transports of the active network, so all three flags
            // are false when there is no active network or no capabilities; older releases query
            // each connection type separately.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork
                val capabilities: NetworkCapabilities? =
                        if (network != null) cm.getNetworkCapabilities(network) else null
                wifiConnected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        ?: false
                cellularConnected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        ?: false
                btConnected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                        ?: false
            } else {
                val wifiNetwork: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                wifiConnected = wifiNetwork?.isConnected == true
                val bluetoothNetwork: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH)
                btConnected = bluetoothNetwork?.isConnected == true
                val cellularNetwork: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                cellularConnected = cellularNetwork?.isConnected == true
            }
            // Flags are stored as the strings "true" or "false", and only when the permission
            // check above passes.
            network["wifi"] = wifiConnected.toString()
            network["cellular"] = cellularConnected.toString()
            network["bluetooth"] = btConnected.toString()
        }

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The carrier name is written with or without the network-state permission, so "network"
        // always holds at least this entry.
        network["carrier"] = telephonyManager.networkOperatorName
        this["network"] = network
    }

    fun collectAppInfo(context: Application) {
        // If package lookup throws NameNotFoundException, the catch below swallows it and no "app"
        // entry is written.
        try {
            val pm = context.packageManager
            val packageInfo = PackageUtils.getPackageInfo(context)
            val app = mutableMapOf<String, Any?>()
            MapUtils.putOrUndefined(app, "name", packageInfo.applicationInfo.loadLabel(pm))
            MapUtils.putOrUndefined(app, "version", packageInfo.versionName)
            MapUtils.putOrUndefined(app, "namespace", packageInfo.packageName)
            // API 28 and later report the long version code; older releases fall back to the int
            // versionCode, and both are stored as strings.
            app["build"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                packageInfo.versionCode.toString()
            }
            this["app"] = app
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
    }

    /**
     * Devices reporting the leanback feature are labelled "television", and every other device
     * "mobile".
     */
    fun collectChannelInfo(context: Application) {
        // Channel information.
        val channel = if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            "television"
        } else {
            "mobile"
        }
        this["channel"] = channel
    }

}

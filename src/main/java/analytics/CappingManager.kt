/*
 * Holds one optional Capping in a Context-keyed singleton; it stays null until a caller assigns
 * it.
 */
package analytics

import android.content.Context
import app.serial.SingletonHolder
import io.vallavik.sdk.adnetwork.models.container.Capping

class CappingManager private constructor(context: Context){

    companion object CappingManagerHolder : SingletonHolder<CappingManager, Context>(::CappingManager)

    var capping : Capping? = null
}

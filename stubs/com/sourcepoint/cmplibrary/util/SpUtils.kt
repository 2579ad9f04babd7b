// Stand-in for the CMP SDK, which no registry serves (see README.md).
package com.sourcepoint.cmplibrary.util

import android.content.Context
import com.sourcepoint.cmplibrary.model.exposed.GdprConsent
import com.sourcepoint.cmplibrary.model.exposed.GdprConsents
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SpConfig
import com.sourcepoint.cmplibrary.model.exposed.VendorGrant
import org.json.JSONObject

object SpUtils {

    /** The consents stored for the property; SPConsents() when none. A stored value that does not parse throws. */
    fun userConsents(context: Context, config: SpConfig): SPConsents = consents(stored(context, config))

    /** Stored grants as JSON: vendor id to purpose id to granted. */
    internal fun stored(context: Context, config: SpConfig): MutableMap<String, MutableMap<String, Boolean>> {
        val json = JSONObject(prefs(context).getString(config.propertyName, null) ?: return mutableMapOf())
        return json.keys().asSequence().associateWithTo(mutableMapOf()) { vendor ->
            val purposes = json.getJSONObject(vendor)
            purposes.keys().asSequence().associateWithTo(mutableMapOf()) { purposes.getBoolean(it) }
        }
    }

    internal fun store(context: Context, config: SpConfig, grants: Map<String, Map<String, Boolean>>): SPConsents {
        prefs(context).edit().putString(config.propertyName, JSONObject(grants).toString()).apply()
        return consents(grants)
    }

    private fun prefs(context: Context) = context.getSharedPreferences("cmp_consents", Context.MODE_PRIVATE)

    private fun consents(grants: Map<String, Map<String, Boolean>>) = if (grants.isEmpty()) {
        SPConsents()
    } else {
        SPConsents(GdprConsents(GdprConsent(grants.mapValues { (_, purposes) -> VendorGrant(purposes.values.all { it }, purposes) })))
    }
}

// Stand-in for the CMP SDK, which no registry serves (see README.md).
package com.sourcepoint.cmplibrary

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SpConfig
import com.sourcepoint.cmplibrary.util.SpUtils
import org.json.JSONObject

/** The app's callbacks. */
interface SpClient {
    fun onAction(view: View, consentAction: ConsentAction): ConsentAction
    fun onConsentReady(consent: SPConsents)
    fun onError(error: Throwable)
    fun onMessageReady(message: JSONObject)
    fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController)
    fun onNoIntentActivitiesFound(url: String)
    fun onSpFinished(sPConsents: SPConsents)
    fun onUIFinished(view: View)
    fun onUIReady(view: View)
}

/** No native messages are sent here. */
interface NativeMessageController

/** The property's vendor list: vendor id to its purposes. */
internal val VENDORS = mapOf("v1" to listOf("p1", "p2"), "v2" to listOf("p1"))

class SpConsentLib internal constructor(
    private val config: SpConfig,
    private val activity: Activity,
    private val client: SpClient,
) {
    private var disposed = false

    // Shows two local buttons at once, whereas the Sourcepoint SDK fetches its message from
    // Sourcepoint's servers.
    fun loadMessage() = show(CampaignType.GDPR)

    // pmId and pmTab are ignored here; the Sourcepoint SDK opens the privacy manager that pmId
    // names.
    fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType) = show(campaignType)

    // legIntPurposeIds is ignored and grants are only saved locally here; the Sourcepoint SDK
    // sends custom consent to its servers.
    fun customConsentGDPR(
        vendorIds: List<String>,
        purposeIds: List<String>,
        legIntPurposeIds: List<String>,
        success: (SPConsents?) -> Unit,
    ) {
        val grants = SpUtils.stored(activity, config)
        vendorIds.forEach { vendor -> purposeIds.forEach { grants.getOrPut(vendor) { mutableMapOf() }[it] = true } }
        success(SpUtils.store(activity, config, grants))
    }

    /** Later clicks do nothing. */
    fun dispose() {
        disposed = true
    }

    private fun show(campaignType: CampaignType) {
        if (activity.isFinishing) {
            client.onError(IllegalStateException("Activity is finishing: no consent message shown"))
            return
        }
        val view = LinearLayout(activity)
        for ((label, acceptAll) in listOf("Accept all" to true, "Reject all" to false)) {
            view.addView(Button(activity).apply {
                text = label
                setOnClickListener { if (!disposed) choose(view, client.onAction(view, ConsentAction(campaignType, acceptAll))) }
            })
        }
        client.onUIReady(view)
    }

    private fun choose(view: View, action: ConsentAction) {
        val consents = if (action.campaignType == CampaignType.GDPR) {
            SpUtils.store(activity, config, VENDORS.mapValues { (_, purposes) -> purposes.associateWith { action.acceptAll } })
        } else {
            SpUtils.userConsents(activity, config)
        }
        client.onUIFinished(view)
        client.onConsentReady(consents)
        client.onSpFinished(consents)
    }
}

/*
 * Wraps a consent library set up for CCPA and GDPR campaigns behind the ConsentManagementPlatform
 * contract. The constructor reads account and property settings from string resources, builds one
 * SpConfig and seeds consentData with stored consents, so status queries answer straight from that
 * state. Consent screens and privacy settings go through buildConsentFlow, which creates a library
 * instance on the main thread, forwards its callbacks as a_2 values and disposes it when the flow
 * ends. grantConsent applies a custom GDPR grant through a short-lived instance and writes the
 * result into consentData, which then emits through consentChanges.
 */
package com.raltalor.purple.android.cmp.sourcepoint

import android.app.Activity
import android.app.Application
import android.view.View
import androidx.annotation.Keep
import com.sourcepoint.cmplibrary.NativeMessageController
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.makeConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SpConfig
import com.sourcepoint.cmplibrary.util.SpUtils
import com.raltalor.purple.android.app.CrashReportManager
import com.raltalor.purple.android.consent.ConsentManagementPlatform
import com.raltalor.purple.android.consent.ConsentStatus
import com.raltalor.purple.android.consent.a_2
import com.raltalor.purple.android.consent.b_2
import com.raltalor.purple.android.consent.c_2
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Keep
class SourcePointCMP(application: Application) : ConsentManagementPlatform(application) {

    companion object : ne.c_2()

    /**
     * Holds the latest consents. The getters and grantConsent read it, and onConsentReady and
     * grantConsent replace it. It is null only until init assigns it.
     */
    internal val consentData: MutableStateFlow<SPConsents?> = MutableStateFlow(null)

    private val accountId: Int
    private val propertyId: Int
    private val propertyName: String
    private val privacyManagerId: String
    private val config: SpConfig

    init {
        // Integer.parseInt throws NumberFormatException when the resource is not a decimal
        // integer, so a bad resource makes construction fail.
        accountId = Integer.parseInt(application.getString(R.string.sourcepoint_account_id))
        propertyId = Integer.parseInt(application.getString(R.string.sourcepoint_property_id))
        propertyName = application.getString(R.string.sourcepoint_property_name)
        privacyManagerId = application.getString(R.string.sourcepoint_privacy_manager_id)
        // Both CCPA and GDPR campaigns are configured, but this class reads only the gdpr section
        // of the resulting consents.
        config = config {
            accountId = this@SourcePointCMP.accountId
            propertyName = this@SourcePointCMP.propertyName
            +CampaignType.CCPA
            +CampaignType.GDPR
        }
        // Falls back to an empty SPConsents when stored consents cannot be read, so later lookups
        // return UNKNOWN or null instead of throwing.
        consentData.value = try {
            SpUtils.userConsents(application, config)
        } catch (_: Exception) {
            SPConsents()
        }
    }

    /**
     * Each call makes a new library instance bound to the given activity, and the caller must
     * dispose it. The default client ignores every callback.
     */
    internal fun createConsentLib(activity: Activity, client: SpClient = NoOpClient()): SpConsentLib {
        return makeConsentLib(
            config = this@SourcePointCMP.config,
            activity = activity,
            client = client
        )
    }

    override fun consentChanges(): Flow<c_2> {
        // drop(1) skips the value held when collection starts, so collectors see only later
        // replacements, each mapped to c_2.a. StateFlow skips assignments equal to the current
        // value, so those emit nothing.
        return consentData.drop(1).map { c_2.a }
    }

    /**
     * Returns null when there are no consents, no GDPR section, or no grants entry for this vendor
     * id.
     */
    override fun getConsentInfo(vendorId: String): b_2? {
        val grants = consentData.value
            ?.gdpr
            ?.consent
            ?.grants
            ?.get(vendorId)
            ?: return null
        return b_2(vendorId, grants.granted, grants.purposeGrants)
    }

    /**
     * Any missing link in the chain gives UNKNOWN. A present entry maps its granted flag to
     * GRANTED or NOT_GRANTED.
     */
    override fun getConsentStatus(vendorId: String): ConsentStatus {
        val granted = consentData.value
            ?.gdpr
            ?.consent
            ?.grants
            ?.get(vendorId)
            ?.granted ?: return ConsentStatus.UNKNOWN
        return if (granted) {
            ConsentStatus.GRANTED
        } else {
            ConsentStatus.NOT_GRANTED
        }
    }

    private fun buildConsentFlow(
        activity: Activity,
        loadAction: (SpConsentLib) -> Unit,
    ): Flow<a_2> {
        // channelFlow runs once per collector, so each collection creates and later disposes its
        // own library instance.
        return channelFlow {
            // The library is created and loadAction runs on the main thread, because both are tied
            // to the activity.
            val gdprConsentLib = withContext(Dispatchers.Main) {
                val lib = createConsentLib(activity, client = object : SpClient {
                    override fun onConsentReady(consent: SPConsents) {
                        a().f { "onConsentReady: $consent" }
                        consentData.value = consent
                        // Callbacks can arrive after the channel has closed, hence the check. This
                        // is the only callback that closes the channel, so the flow completes
                        // right after a_2.b_2.
                        if (!isClosedForSend) {
                            trySendBlocking(a_2.b_2)
                            close()
                        }
                    }

                    override fun onError(error: Throwable) {
                        a().b(error) { "onError: $error" }
                        CrashReportManager.b.f("[GDPRConsentLib.onError] Unknown error occurred: $error", error)
                        if (!isClosedForSend) {
                            // An error is sent without closing the channel. The flow stays open
                            // until consent is ready or the collector cancels.
                            trySendBlocking(a_2.c_2(error))
                        }
                    }

                    override fun onAction(view: View, consentAction: ConsentAction): ConsentAction {
                        a().f { "onAction: $consentAction" }
                        return consentAction
                    }

                    override fun onMessageReady(message: JSONObject) {
                        a().f { "onMessageReady: $message" }
                    }

                    override fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController) {
                        a().f { "onNativeMessageReady: $message" }
                    }

                    override fun onNoIntentActivitiesFound(url: String) {
                        a().f { "onNoIntentActivitiesFound: $url" }
                    }

                    override fun onSpFinished(sPConsents: SPConsents) {
                        a().f { "onSpFinished: $sPConsents" }
                    }

                    override fun onUIFinished(view: View) {
                        a().f { "onUIFinished" }
                        if (!isClosedForSend) {
                            trySendBlocking(a_2.a_3)
                        }
                    }

                    override fun onUIReady(view: View) {
                        a().f { "onUIReady: $view" }
                        if (!isClosedForSend) {
                            trySendBlocking(a_2.d_2(view))
                        }
                    }
                })

                loadAction(lib)
                lib
            }

            // Suspends until the channel closes or the collector cancels, and disposes the library
            // in both cases.
            awaitClose {
                a().e { "Disposing consent lib" }
                gdprConsentLib.dispose()
            }
        }
    }

    override suspend fun grantConsent(
        activity: Activity,
        vendorId: String,
        purposes: List<String>,
    ) {
        withContext(Dispatchers.Main) {
            // Bridges the one-shot customConsentGDPR callback into this suspend function.
            val result = suspendCoroutine<SPConsents> { cont ->
                val grants = consentData.value?.gdpr?.consent?.grants
                val vendor = grants?.get(vendorId)
                // Fails when consents, GDPR grants or this vendor are absent, so only vendors
                // already present in the stored consents can be granted.
                if (vendor == null) {
                    cont.resumeWithException(IllegalArgumentException("Unknown vendor"))
                } else {
                    // An empty purposes list means all purposes currently listed for the vendor.
                    // For example, a vendor with purposeGrants keys p1 and p2 is granted both.
                    val actualPurposes = purposes.ifEmpty { ArrayList(vendor.purposeGrants.keys) }
                    val lib = createConsentLib(activity)
                    lib.customConsentGDPR(
                        vendorIds = listOf(vendorId),
                        purposeIds = actualPurposes,
                        legIntPurposeIds = emptyList()
                    ) { consents ->
                        lib.dispose()
                        // A null result becomes an empty SPConsents, so after the assignment
                        // below, every lookup returns UNKNOWN or null.
                        cont.resume(consents ?: SPConsents())
                    }
                }
            }
            // Assigned on the main thread after the callback resumes; a changed value reaches
            // consentChanges collectors.
            consentData.value = result
        }
    }

    override fun showConsentScreen(activity: Activity): Flow<a_2> {
        // The load step differs from showPrivacySettings only in calling loadMessage.
        return buildConsentFlow(activity) { it.loadMessage() }
    }

    override fun showPrivacySettings(activity: Activity): Flow<a_2> {
        return buildConsentFlow(activity) {
            // Opens the privacy manager from the resource id on its default tab, for the GDPR
            // campaign only.
            it.loadPrivacyManager(privacyManagerId, PMTab.DEFAULT, CampaignType.GDPR)
        }
    }

    /**
     * Client whose callbacks do nothing, except onAction, which returns the action unchanged.
     * grantConsent uses it because its result comes only through the customConsentGDPR callback.
     */
    class NoOpClient : SpClient {

        override fun onAction(view: View, consentAction: ConsentAction): ConsentAction {
            // no-op
            return consentAction
        }

        override fun onConsentReady(consent: SPConsents) {
            // no-op
        }

        override fun onError(error: Throwable) {
            // no-op
        }

        override fun onMessageReady(message: JSONObject) {
            // no-op
        }

        override fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController) {
            // no-op
        }

        override fun onNoIntentActivitiesFound(url: String) {
            // no-op
        }

        override fun onSpFinished(sPConsents: SPConsents) {
            // no-op
        }

        override fun onUIFinished(view: View) {
            // no-op
        }

        override fun onUIReady(view: View) {
            // no-op
        }
    }
}

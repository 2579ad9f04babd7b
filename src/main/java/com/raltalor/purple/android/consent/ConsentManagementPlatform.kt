/*
 * Declares what a consent platform must offer. The two screens return flows of a_2 events, and
 * consentChanges returns a flow of c_2. Status and info are looked up by vendor id. The
 * constructor's Application is a plain parameter and is not kept.
 */
package com.raltalor.purple.android.consent

import android.app.Activity
import android.app.Application
import kotlinx.coroutines.flow.Flow

/**
 * The app's consent-management platform: asks the user for consent and answers what was given.
 */
abstract class ConsentManagementPlatform(application: Application) {

    abstract fun consentChanges(): Flow<c_2>

    abstract fun getConsentInfo(vendorId: String): b_2?

    abstract fun getConsentStatus(vendorId: String): ConsentStatus

    abstract suspend fun grantConsent(activity: Activity, vendorId: String, purposes: List<String>)

    abstract fun showConsentScreen(activity: Activity): Flow<a_2>

    abstract fun showPrivacySettings(activity: Activity): Flow<a_2>
}

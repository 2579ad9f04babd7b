// Stand-in for the CMP SDK, which no registry serves (see README.md).
package com.sourcepoint.cmplibrary.model.exposed

import com.sourcepoint.cmplibrary.exception.CampaignType

data class SpConfig(val accountId: Int, val propertyName: String, val campaigns: List<CampaignType>)

/**
 * There is no ccpa consent here, unlike the SDK's SPConsents.
 */
data class SPConsents(val gdpr: GdprConsents? = null)

data class GdprConsents(val consent: GdprConsent)

/** grants: vendor id to its grant. */
data class GdprConsent(val grants: Map<String, VendorGrant>)

/** A vendor is granted when all its purposes are. */
data class VendorGrant(val granted: Boolean, val purposeGrants: Map<String, Boolean>)

// Stand-in for the CMP SDK, which no registry serves (see README.md).
package com.sourcepoint.cmplibrary.model

import com.sourcepoint.cmplibrary.exception.CampaignType

/** The user's choice on a message. */
data class ConsentAction(val campaignType: CampaignType, val acceptAll: Boolean)

/**
 * Only DEFAULT here; the Sourcepoint SDK's PMTab also has PURPOSES, VENDORS and FEATURES.
 */
enum class PMTab { DEFAULT }

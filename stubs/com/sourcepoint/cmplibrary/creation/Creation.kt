// Stand-in for the CMP SDK, which no registry serves (see README.md).
package com.sourcepoint.cmplibrary.creation

import android.app.Activity
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.SpConfig

class SpConfigBuilder {
    var accountId = 0
    var propertyName = ""
    private val campaigns = mutableListOf<CampaignType>()

    operator fun CampaignType.unaryPlus() {
        campaigns += this
    }

    internal fun build() = SpConfig(accountId, propertyName, campaigns)
}

fun config(block: SpConfigBuilder.() -> Unit): SpConfig = SpConfigBuilder().apply(block).build()

fun makeConsentLib(config: SpConfig, activity: Activity, client: SpClient) = SpConsentLib(config, activity, client)

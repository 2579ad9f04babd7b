// Stand-in for the CMP SDK, which no registry serves (see README.md).
package com.sourcepoint.cmplibrary.exception

enum class CampaignType { GDPR, CCPA }

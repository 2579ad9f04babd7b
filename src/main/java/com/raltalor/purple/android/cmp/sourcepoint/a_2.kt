package com.raltalor.purple.android.cmp.sourcepoint

/** Ids of the CMP settings in res/values/strings.xml. */
internal object a_2 {
    val a = R.string.sourcepoint_account_id
    val b = R.string.sourcepoint_privacy_manager_id
    val c = R.string.sourcepoint_property_id
    val d = R.string.sourcepoint_property_name
}

package com.raltalor.purple.android.consent

/**
 * One vendor's consent: whether it is granted, and the grant of each of its purposes.
 */
data class b_2(
    val vendorId: String,
    val granted: Boolean,
    val purposeGrants: Map<String, Boolean>,
)

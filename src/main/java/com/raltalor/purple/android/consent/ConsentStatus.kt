/*
 * The answer of getConsentStatus; the tests get UNKNOWN for a vendor with no grant.
 */
package com.raltalor.purple.android.consent

enum class ConsentStatus {
    GRANTED,
    NOT_GRANTED,
    UNKNOWN,
}

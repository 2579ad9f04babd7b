/*
 * consentChanges emits this; its single value a marks any change.
 */
package com.raltalor.purple.android.consent

/**
 * A change of the consents: a is the only one.
 */
enum class c_2 {
    a,
}

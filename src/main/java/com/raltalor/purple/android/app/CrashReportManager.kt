/*
 * Gives one shared instance, b, whose f writes a message and throwable to Log.e under the
 * CrashReportManager tag.
 */
package com.raltalor.purple.android.app

import android.util.Log

/** Reports handled errors: to the log at error level, with their throwable. */
class CrashReportManager private constructor() {

    fun f(message: String, error: Throwable) {
        Log.e("CrashReportManager", message, error)
    }

    companion object {
        @JvmField
        val b = CrashReportManager()
    }
}

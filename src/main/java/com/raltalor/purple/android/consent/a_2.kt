package com.raltalor.purple.android.consent

import android.view.View

/**
 * An event of the consent screen.
 */
sealed class a_2 {

    /** The UI is finished. */
    object a_3 : a_2()

    /** The consent is ready; the last event. */
    object b_2 : a_2()

    /** An error; more events may follow. */
    data class c_2(val error: Throwable) : a_2()

    /** The UI is ready: the app shows view. */
    data class d_2(val view: View) : a_2()
}

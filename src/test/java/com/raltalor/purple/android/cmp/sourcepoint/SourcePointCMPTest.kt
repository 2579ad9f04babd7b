/*
 * Robolectric tests of SourcePointCMP that click button 0 (Accept all) or 1 (Reject all) on the
 * view of the first a_2.d_2 event, then check status, info and change events. Each launch starts
 * at once on Dispatchers.Main.immediate, and idle() then runs whatever was posted, so the asserts
 * see finished work. The vendors come from SpConsentLib's VENDORS: v1 with p1 and p2, and v2 with
 * p1.
 */
package com.raltalor.purple.android.cmp.sourcepoint

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import com.raltalor.purple.android.consent.ConsentStatus
import com.raltalor.purple.android.consent.a_2
import com.raltalor.purple.android.consent.b_2
import com.raltalor.purple.android.consent.c_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SourcePointCMPTest {

    private val app: Application by lazy { RuntimeEnvironment.getApplication() }
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> collect(flow: Flow<T>): Pair<Job, List<T>> {
        val events = mutableListOf<T>()
        // On the main thread, Main.immediate runs the collector at once; events keeps growing
        // until the job ends or is cancelled.
        val job = CoroutineScope(Dispatchers.Main.immediate).launch { flow.collect { events += it } }
        idle()
        return job to events
    }

    // Clicks button index of the screen: 0 accepts all, 1 rejects all.
    private fun choose(flow: Flow<a_2>, index: Int): Pair<Job, List<a_2>> {
        // If the first event is not a_2.d_2 the cast throws, and if the list is empty first()
        // throws.
        val (job, events) = collect(flow)
        ((events.first() as a_2.d_2).view as ViewGroup).getChildAt(index).performClick()
        idle()
        return job to events
    }

    private fun grant(cmp: SourcePointCMP, vendorId: String, purposes: List<String>): Result<Unit> {
        var result: Result<Unit>? = null
        // runCatching keeps a thrown error as a failed Result for the test, so it does not fail
        // the scope.
        CoroutineScope(Dispatchers.Main.immediate).launch { result = runCatching { cmp.grantConsent(activity, vendorId, purposes) } }
        idle()
        // Throws NullPointerException if grantConsent has not finished after idle().
        return result!!
    }

    @Test
    fun startLoadsStoredConsentsAndFallsBackToEmptyOnABadStore() {
        choose(SourcePointCMP(app).showConsentScreen(activity), 0)
        assertEquals(ConsentStatus.GRANTED, SourcePointCMP(app).getConsentStatus("v1"))

        // Replaces the grants stored under the property name with text JSONObject cannot parse;
        // the next instance reports UNKNOWN rather than failing.
        app.getSharedPreferences("cmp_consents", Context.MODE_PRIVATE).edit()
            .putString(app.getString(R.string.sourcepoint_property_name), "not json").commit()
        assertEquals(ConsentStatus.UNKNOWN, SourcePointCMP(app).getConsentStatus("v1"))
    }

    @Test
    fun consentScreenEndsWhenConsentIsReady() {
        val cmp = SourcePointCMP(app)
        val (job, events) = choose(cmp.showConsentScreen(activity), 0)
        // events is [d_2(view), a_3, b_2], so UI finished comes before consent ready.
        assertEquals(listOf(a_2.a_3, a_2.b_2), events.drop(1))
        assertTrue(job.isCompleted)
        ((events[0] as a_2.d_2).view as ViewGroup).getChildAt(1).performClick() // disposed: no effect
        assertEquals(ConsentStatus.GRANTED, cmp.getConsentStatus("v1"))
    }

    @Test
    fun consentScreenErrorIsReportedAndTheFlowGoesOn() {
        activity.finish()
        val (job, events) = collect(SourcePointCMP(app).showConsentScreen(activity))
        assertTrue(events.single() is a_2.c_2)
        // An error does not end the flow, so the collector keeps waiting.
        assertTrue(job.isActive)
        assertTrue(ShadowLog.getLogsForTag("CrashReportManager").any { it.msg.contains("Activity is finishing") })
        job.cancel()
    }

    @Test
    fun privacySettingsRejectAllTurnsEveryPurposeOff() {
        val cmp = SourcePointCMP(app)
        choose(cmp.showPrivacySettings(activity), 1)
        // v1 is NOT_GRANTED because a vendor is granted only when all its purposes are.
        assertEquals(ConsentStatus.NOT_GRANTED, cmp.getConsentStatus("v1"))
        assertEquals(mapOf("p1" to false, "p2" to false), cmp.getConsentInfo("v1")?.purposeGrants)
    }

    @Test
    fun statusAndInfoComeFromTheVendorsGrant() {
        val cmp = SourcePointCMP(app)
        assertEquals(ConsentStatus.UNKNOWN, cmp.getConsentStatus("v1"))
        assertNull(cmp.getConsentInfo("v1"))

        choose(cmp.showConsentScreen(activity), 0)
        assertEquals(b_2("v2", true, mapOf("p1" to true)), cmp.getConsentInfo("v2"))
        // v3 is not in the vendor list, so no choice gives it an entry.
        assertEquals(ConsentStatus.UNKNOWN, cmp.getConsentStatus("v3"))
        assertNull(cmp.getConsentInfo("v3"))
    }

    @Test
    fun grantConsentGrantsTheListedPurposesOrAllAndRejectsAnUnknownVendor() {
        val cmp = SourcePointCMP(app)
        choose(cmp.showPrivacySettings(activity), 1)

        // After reject all, granting only p1 gives p1 true and p2 false, so v1 stays not granted.
        grant(cmp, "v1", listOf("p1")).getOrThrow()
        assertEquals(b_2("v1", false, mapOf("p1" to true, "p2" to false)), cmp.getConsentInfo("v1"))
        // An empty purpose list grants all of v1's purposes, so p1 and p2 become true and v1 is
        // GRANTED.
        grant(cmp, "v1", emptyList()).getOrThrow()
        assertEquals(ConsentStatus.GRANTED, cmp.getConsentStatus("v1"))
        // v3 is unknown, so the grant fails, and grant's runCatching holds the error.
        assertTrue(grant(cmp, "v3", emptyList()).exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun consentChangesEmitsOnlyForAChangedConsent() {
        val cmp = SourcePointCMP(app)
        choose(cmp.showPrivacySettings(activity), 1)
        val (job, changes) = collect(cmp.consentChanges())

        grant(cmp, "v1", listOf("p1"))
        // A repeated grant of p1 changes nothing, so changes still holds only the one a.
        grant(cmp, "v1", listOf("p1"))
        assertEquals(listOf(c_2.a), changes)
        job.cancel()
    }
}

/*
 * Exercises the SMS receiver under Robolectric by wiring its OTP listener to record every callback
 * in one shared list, so each test asserts on what was recorded and in what order. JUnit builds a
 * fresh instance per test method, so the list always starts empty. One test goes through real
 * registration and a broadcast, which needs the main looper idled before delivery; the others call
 * onReceive directly.
 */
package com.dorbevex.checkout.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsBroadcastReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Holds the consent Intent for onSuccess or the string "failure" for onFailure, so one list
     * shows both the kind and the order of callbacks.
     */
    private val calls = mutableListOf<Any?>()
    private val receiver = SmsBroadcastReceiver().apply {
        setOTPListener(object : SmsBroadcastReceiver.SmsBroadcastReceiverListener {
            override fun onSuccess(intent: Intent?) { calls.add(intent) }
            override fun onFailure() { calls.add("failure") }
        })
    }

    @Test
    fun registeredReceiverHandsTheConsentIntentToOnSuccess() {
        context.registerReceiver(receiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), Context.RECEIVER_EXPORTED)
        val consent = Intent("consent")
        context.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent))
        // Broadcast delivery is queued on the main looper; without idling, calls would still be
        // empty at the assertion.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, calls.size)
        assertEquals("consent", (calls[0] as Intent).action)
    }

    @Test
    fun extrasWithoutConsentIntentCallOnFailure() {
        // An SMS text extra alone, without EXTRA_CONSENT_INTENT, must end in onFailure rather than
        // onSuccess.
        receiver.onReceive(context, Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "123456"))

        assertEquals(listOf<Any?>("failure"), calls)
    }

    @Test
    fun otherActionOrNoExtrasDoNothing() {
        // The first call has the consent extra but another action, and the second has the right
        // action but no extras; neither may reach the listener.
        receiver.onReceive(context, Intent("other").putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent("consent")))
        receiver.onReceive(context, Intent(SmsRetriever.SMS_RETRIEVED_ACTION))

        assertEquals(emptyList<Any?>(), calls)
    }
}

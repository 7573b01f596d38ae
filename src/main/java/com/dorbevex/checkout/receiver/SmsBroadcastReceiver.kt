/*
 * Receives the SMS Retriever broadcast, takes the user consent intent out of its extras and passes
 * it to the one registered listener. The listener must be set with setOTPListener before the
 * broadcast arrives, or the result is lost.
 */
package com.dorbevex.checkout.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.android.gms.auth.api.phone.SmsRetriever

class SmsBroadcastReceiver : BroadcastReceiver() {
    /**
     * Only one listener is kept. A later setOTPListener call replaces the earlier one, and while
     * it is null, results are dropped silently.
     */
    private var smsBroadcastReceiverListener: SmsBroadcastReceiverListener? =
        null

    /**
     * Callbacks reporting the SMS user consent intent to the client
     */
    interface SmsBroadcastReceiverListener {
        fun onSuccess(intent: Intent?)
        fun onFailure()
    }

    fun setOTPListener(listener: SmsBroadcastReceiverListener) {
        smsBroadcastReceiverListener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            if (extras != null) {
                val consentIntent: Intent?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    consentIntent = extras.getParcelable(
                        SmsRetriever.EXTRA_CONSENT_INTENT,
                        Intent::class.java
                    )
                } else {
                    @Suppress("DEPRECATION")
                    consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT)
                }

                // A retrieval broadcast without a consent intent is reported through onFailure.
                // Broadcasts with another action, or with no extras, report nothing at all.
                if (consentIntent != null) {
                    if (smsBroadcastReceiverListener != null) smsBroadcastReceiverListener!!.onSuccess(
                        consentIntent
                    )
                } else{
                    Log.d("SmsBroadcastReceiver", "consentIntent is null")
                    if (smsBroadcastReceiverListener != null)
                        smsBroadcastReceiverListener!!.onFailure()
                }
            }
        }
    }
}

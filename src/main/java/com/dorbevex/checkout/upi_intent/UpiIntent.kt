/*
 * Lists the installed apps that can handle a UPI payment URI, sends them to a checkout page in a
 * WebView, launches the app the page picks and reports that app's result back to the page. show
 * builds the URI and keeps it with the WebView. getUPIAppsList turns the matching activities into
 * JSON entries with base64 PNG icons, and loadUpiAppsList passes that array to
 * upiIntentCreateView. The page then calls openUpiApp through the JavaScript bridge, openApp
 * starts the chosen package for a result, and handleResponse maps the returned status to a string
 * for upiIntentCallback. show must run before openUpiApp, since both use the stored URI.
 */
package com.dorbevex.checkout.upi_intent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class UpiIntent(mContext: Activity) {
    /**
     * Request code passed to startActivityForResult in openApp. handleResponse ignores results
     * that carry any other code.
     */
    private val CALL_UPI = 1

    /**
     * Assigned only in init from the constructor argument, so it is non-null for the life of the
     * object.
     */
    private var context: Activity? = null
    private var mWebView: WebView? = null
    /**
     * The payment URI built by show. openUpiApp reuses it, so the launched app receives the same
     * URI that was used to find it.
     */
    private var mUrl: String? = null

    init {
        context = mContext
    }

    fun show(webView: WebView) {
        mWebView = webView
        // All parameters are fixed literals. The same string both queries the matching apps and
        // launches the chosen one, so an edit here affects both steps.
        val scheme = "upi://pay"
        val params = "?pn=" + "TESTMERCHANT" + "&" +
                "pa=" + "samplepayee@icici" + "&" +
                "mc=" + "7995" + "&" +
                "tr=" + "TPS1230082426" + "&" +
                "am=" + "1.0" + "&" +
                "cu=" + "INR"
        mUrl = scheme + params

        loadUpiAppsList(mUrl)
    }

    private fun loadUpiAppsList(uri: String?) {
        // A null URI leaves the page untouched. show always passes a non-null one.
        if (uri == null) return
        val upiArray = getUPIAppsList(uri, context!!)
        // With no matching apps the page is still called, with an empty array, so it is told the
        // list is empty instead of never hearing back.
        if (upiArray.length() == 0) {
            // post runs the script on the WebView's UI thread, where loadUrl must be called.
            mWebView!!.post {
                mWebView!!.loadUrl("javascript:if(typeof pnCheckoutShared != 'undefined' && pnCheckoutShared.upiIntentCreateView){" +
                        "pnCheckoutShared.upiIntentCreateView([])" +
                        "} " +
                        "else if(typeof pnCheckoutCoreShared != 'undefined' && pnCheckoutCoreShared.upiIntentCreateView){" +
                        "pnCheckoutCoreShared.upiIntentCreateView([])" +
                        "}") }
            return
        }

        // JSONArray.toString yields a valid JavaScript array literal, so it is spliced into the
        // script without quotes. For example, one app gives
        // upiIntentCreateView([{"appName":...}]).
        val strArray = upiArray.toString()
        if (debug)
            Log.d("In UpiIntent", "strArray = $strArray")

        mWebView!!.post {
            // Prefers pnCheckoutShared and falls back to pnCheckoutCoreShared. If neither defines
            // upiIntentCreateView, the script does nothing.
            mWebView!!.loadUrl(
                "javascript:if(typeof pnCheckoutShared != 'undefined' && pnCheckoutShared.upiIntentCreateView){" +
                        "pnCheckoutShared.upiIntentCreateView(" + strArray + ")" +
                        "} " +
                        "else if(typeof pnCheckoutCoreShared != 'undefined' && pnCheckoutCoreShared.upiIntentCreateView){" +
                        "pnCheckoutCoreShared.upiIntentCreateView($strArray)" +
                        "}"
            )
        }
    }

    internal fun openApp(uri: String?, jsonApp: JSONObject?) {
        try {
            // An object without packageName launches nothing. Setting the package sends the intent
            // only to the app the payer picked, not to a chooser.
            if (jsonApp != null && jsonApp.has("packageName")) {
                val uriIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                uriIntent.setPackage(jsonApp.getString("packageName"))
                // The result comes back to this Activity with request code CALL_UPI, the code
                // handleResponse checks.
                context!!.startActivityForResult(uriIntent, CALL_UPI)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Called by the checkout page with the UPI app that the payer chose, one object of the list
     * given to upiIntentCreateView, as a JSON string.
     */
    @JavascriptInterface
    fun openUpiApp(jsonApp: String) {
        try {
            // Malformed JSON from the page is logged and ignored. Nothing is launched, and the
            // page gets no callback.
            openApp(mUrl, JSONObject(jsonApp))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun handleResponse(requestCode: Int, resultCode: Int, data: Intent?, webView: WebView?) {
        if (requestCode == CALL_UPI) {
            // FAIL or FAILURE (any case) and RESULT_CANCELED give an empty string, and SUCCESS
            // gives success. PENDING, SUBMITTED, any other status, a missing Status key, an empty
            // bundle or no data all give pending. Other result codes send nothing.
            when (resultCode) {
                Activity.RESULT_OK -> if (data != null && data.extras != null) {
                    val bundle = data.extras
                    val set = bundle!!.keySet()

                    if (set != null && set.size > 0) {
                        // Only the key Status is read, and its value is compared ignoring case. So
                        // Status=Success reports success, and Status=DECLINED falls through to
                        // pending.
                        if (bundle.containsKey("Status")) {
                            val responseStr = bundle.getString("Status")
                            if (debug)
                                Log.d("Status", responseStr + "")

                            if (responseStr != null && (responseStr.equals("FAIL", ignoreCase = true) || responseStr.equals("FAILURE", ignoreCase = true))) {
                                if (debug)
                                    Log.d("In UPIAct", "Payment failed")
                                webView?.let { callUpiIntentCallback("", it) }
                            } else if (responseStr != null && responseStr.equals("PENDING", ignoreCase = true)) {
                                webView?.let { callUpiIntentCallback("pending", it) }
                            } else if (responseStr != null && responseStr.equals("SUBMITTED", ignoreCase = true)) {
                                webView?.let { callUpiIntentCallback("pending", it) }
                            } else if (responseStr != null && responseStr.equals("SUCCESS", ignoreCase = true)) {
                                webView?.let { callUpiIntentCallback("success", it) }
                            } else {
                                webView?.let { callUpiIntentCallback("pending", it) }
                            }
                        } else {
                            if (debug)
                                Log.d("In UPIIntent", "bundle not containing status")
                            webView?.let { callUpiIntentCallback("pending", it) }
                        }
                    } else {
                        if (debug)
                            Log.d("In UPIIntent", "bundle set is null")
                        webView?.let { callUpiIntentCallback("pending", it) }
                    }
                } else {
                    if (debug)
                        Log.d("In UPIIntent", "bundle is null")
                    webView?.let { callUpiIntentCallback("pending", it) }
                }

                // Backing out of the app counts as failure and sends the same empty string as
                // FAIL.
                Activity.RESULT_CANCELED -> webView?.let { callUpiIntentCallback("", it) }
                else -> {
                }
            }
        }
    }

    /**
     * Unlike loadUpiAppsList, this calls loadUrl directly without post, so it must run on the
     * WebView's thread. data is placed inside single quotes; the three values passed in this class
     * contain none.
     */
    private fun callUpiIntentCallback(data: String, webView: WebView) {
        webView.loadUrl(
            "javascript:if(typeof pnCheckoutShared != 'undefined' && pnCheckoutShared.upiIntentCallback){" +
                    "pnCheckoutShared.upiIntentCallback('$data')" +
                    "} " +
                    "else if(typeof pnCheckoutCoreShared != 'undefined' && pnCheckoutCoreShared.upiIntentCallback){" +
                    "pnCheckoutCoreShared.upiIntentCallback('$data')" +
                    "}"
        )
    }

    companion object {
        private var debug = false

        @JvmStatic
        fun getUPIAppsList(uri: String, context: Context): JSONArray {
            val jsonArray = JSONArray()

            val pm = context.packageManager
            val uriIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

            val apps = pm.queryIntentActivities(uriIntent,
                PackageManager.GET_META_DATA
            )

            if (apps.isEmpty()) {
                return jsonArray
            } else {
                for (app in apps) {
                    val appName = app.loadLabel(pm).toString()
                    val packageName = app.activityInfo.packageName

                    // Lowercasing uses the default locale. Labels containing the checked substring
                    // take their icon from a drawable resource bundled with this app, not from the
                    // installed app.
                    val appNameLower = appName.lowercase(Locale.getDefault())
                    if (appNameLower.contains("amazon")) {
                        val identifier = context.resources?.getIdentifier(
                            "amazon_pay",
                            "drawable",
                            context.packageName
                        )

                        // getIdentifier returns 0 when the resource is absent. The app is then
                        // left out of the list entirely, not shown with its own icon.
                        if (identifier != null && identifier > 0) {
                            val jsonObj = JSONObject()
                            jsonObj.put("appName", appName)
                            jsonObj.put("text", appName)
                            jsonObj.put("packageName", packageName)

                            val drawable = context.resources?.getDrawable(identifier)
                            val baos = ByteArrayOutputStream()
                            val bitmap = drawableToBitmap(drawable!!)
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                            // NO_WRAP keeps the base64 text on one line, so it stays a single JSON
                            // string inside the injected script.
                            val encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                            if (encodedImage != null) {
                                if (debug)
                                    Log.d("In UpiIntent", "base64 = $encodedImage")
                                jsonObj.put("base64Image", encodedImage)
                            }
                            jsonArray.put(jsonObj)
                        }
                    } else {
                        val jsonObj = JSONObject()
                        jsonObj.put("appName", appName)
                        jsonObj.put("text", appName)
                        jsonObj.put("packageName", packageName)

                        val drawable = app.loadIcon(pm)
                        val baos = ByteArrayOutputStream()
                        val bitmap = drawableToBitmap(drawable)
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                        val encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                        if (encodedImage != null) {
                            if (debug)
                                Log.d("In UpiIntent", "base64 = $encodedImage")
                            jsonObj.put("base64Image", encodedImage)
                        }
                        jsonArray.put(jsonObj)
                    }
                }
                return jsonArray
            }
        }

        /**
         * A BitmapDrawable's own bitmap is returned unchanged, at its original size. Any other
         * drawable is rendered into a new ARGB_8888 bitmap.
         */
        private fun drawableToBitmap(drawable: Drawable): Bitmap {
            // If the drawable is already a BitmapDrawable with a non-null bitmap, return it
            if (drawable is BitmapDrawable) {
                if (drawable.bitmap != null) {
                    return drawable.bitmap
                }
            }
            // Drawables that report no intrinsic size, such as a ColorDrawable, which reports -1,
            // get a 1x1 bitmap filled with their content.
            val bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                Bitmap.createBitmap(
                    1, 1,
                    Bitmap.Config.ARGB_8888
                ) // Single color bitmap will be created of 1x1 pixel
            } else {
                // Every other drawable is drawn at 64x64 whatever its intrinsic size. A 192x192
                // icon is scaled down to 64x64, and a 48x48 one is scaled up.
                Bitmap.createBitmap(
                    64,
                    64,
                    Bitmap.Config.ARGB_8888
                )
            }
            val canvas = Canvas(bitmap)
            // setBounds changes the drawable's own bounds before drawing, so it fills the whole
            // canvas.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}

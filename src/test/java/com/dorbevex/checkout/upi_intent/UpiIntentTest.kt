/*
 * Checks how UpiIntent finds installed apps that handle upi links, sends them to a page as a JSON
 * list, starts the chosen one and reports its answer back. Robolectric's package manager shadow
 * fakes the installed apps, and the WebView shadow keeps the last loaded javascript: URL, so the
 * tests read back what the page was sent. The path covered is getUPIAppsList, then show posting
 * that list to pnCheckoutShared.upiIntentCreateView, then the page calling openUpiApp through the
 * bridge, then handleResponse passing a status to pnCheckoutShared.upiIntentCallback. Each test
 * method gets a new activity, WebView and UpiIntent.
 */
package com.dorbevex.checkout.upi_intent

import android.app.Activity
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpiIntentTest {
    /**
     * The pay link used for lookup; the started intent in pageChoiceOpensThatAppForResult must
     * carry exactly this URI.
     */
    private val upiUrl = "upi://pay?pn=TESTMERCHANT&pa=samplepayee@icici&mc=7995&tr=TPS1230082426&am=1.0&cu=INR"
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = WebView(activity).also { activity.setContentView(it) }
    private val upiIntent = UpiIntent(activity)

    private fun installUpiApp(packageName: String, label: CharSequence) {
        val component = ComponentName(packageName, "$packageName.PayActivity")
        val pm = shadowOf(activity.packageManager)
        // Registers an activity whose label becomes the app name; nonLocalizedLabel lets a styled
        // CharSequence reach the code under test.
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
        // Only this ACTION_VIEW filter with the upi scheme makes the activity resolve for the pay
        // link.
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("upi") })
    }

    /**
     * A null Bitmap here means base64Image did not hold decodable image bytes.
     */
    private fun decodeImage(app: JSONObject) =
        Base64.decode(app.getString("base64Image"), Base64.NO_WRAP).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private fun lastLoadedUrl() = shadowOf(webView).lastLoadedUrl

    /** show() posts its javascript to the attached WebView; idling the main looper runs it. */
    private fun showOnPage() {
        upiIntent.show(webView)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsInstalledUpiAppWithItsIconAsPng() {
        // The bold span over the first four characters checks that appName and text come out as
        // the plain string "Bank UPI".
        installUpiApp("in.bank.upi", SpannableString("Bank UPI").apply { setSpan(StyleSpan(Typeface.BOLD), 0, 4, 0) })

        val apps = UpiIntent.getUPIAppsList(upiUrl, activity)

        assertEquals(1, apps.length())
        val app = apps.getJSONObject(0)
        assertEquals("Bank UPI", app.getString("appName"))
        assertEquals("Bank UPI", app.getString("text"))
        assertEquals("in.bank.upi", app.getString("packageName"))
        assertNotNull(decodeImage(app))
    }

    @Test
    fun amazonAppCarriesAmazonPayDrawableAndIsLeftOutWhereItDoesNotResolve() {
        installUpiApp("in.amazon.pay", "Amazon Pay")

        val app = UpiIntent.getUPIAppsList(upiUrl, activity).getJSONObject(0)
        val image = decodeImage(app)
        // The centre pixel must equal this exact ARGB value, which checks which drawable was
        // encoded, not just that one was.
        assertEquals(0xFFFF9900.toInt(), image.getPixel(image.width / 2, image.height / 2))

        // The same installed app is left out once the context reports another package name, so its
        // listing depends on the caller's package.
        val otherPackage = object : ContextWrapper(activity) {
            override fun getPackageName() = "com.example.other"
        }
        assertEquals(0, UpiIntent.getUPIAppsList(upiUrl, otherPackage).length())
    }

    @Test
    fun noUpiAppGivesEmptyList() {
        // With nothing installed the result is an empty JSONArray, serialised as "[]".
        assertEquals("[]", UpiIntent.getUPIAppsList(upiUrl, activity).toString())
    }

    @Test
    fun showHandsTheAppsListToThePage() {
        installUpiApp("in.bank.upi", "Bank UPI")

        showOnPage()

        val list = UpiIntent.getUPIAppsList(upiUrl, activity).toString()
        assertTrue(lastLoadedUrl().startsWith("javascript:"))
        // The page gets the very JSON text getUPIAppsList returns, inlined as the call argument.
        assertTrue(lastLoadedUrl().contains("pnCheckoutShared.upiIntentCreateView($list)"))
    }

    @Test
    fun showWithoutAppsHandsEmptyList() {
        showOnPage()

        assertTrue(lastLoadedUrl().contains("pnCheckoutShared.upiIntentCreateView([])"))
    }

    /** Calls the bridge method as the WebView does for the page: only if it is annotated. */
    private fun pageCallsOpenUpiApp(json: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("UpiIntent")
        val method = bridge.javaClass.getMethod("openUpiApp", String::class.java)
        // Fails if the annotation is missing, since a WebView exposes only annotated methods to
        // the page.
        assertTrue(method.isAnnotationPresent(JavascriptInterface::class.java))
        method.invoke(bridge, json)
    }

    @Test
    fun pageChoiceOpensThatAppForResult() {
        installUpiApp("in.bank.upi", "Bank UPI")
        webView.addJavascriptInterface(upiIntent, "UpiIntent")
        showOnPage()
        // Cuts the array out of the loaded javascript: URL, up to the ")}" that closes the call,
        // and takes the first app as the page would.
        val chosen = JSONArray(lastLoadedUrl().substringAfter("upiIntentCreateView(").substringBefore(")}")).getJSONObject(0)

        pageCallsOpenUpiApp(chosen.toString())

        val started = shadowOf(activity).nextStartedActivityForResult
        // Request code 1 is the only one handleResponse answers, as the last assertion of
        // upiAnswersMapToPendingOrEmpty shows.
        assertEquals(1, started.requestCode)
        assertEquals(Intent.ACTION_VIEW, started.intent.action)
        assertEquals(Uri.parse(upiUrl), started.intent.data)
        assertEquals("in.bank.upi", started.intent.`package`)

        // A JSON object without packageName, and text that is not JSON, must start no activity.
        pageCallsOpenUpiApp(JSONObject().put("appName", "Bank UPI").toString())
        pageCallsOpenUpiApp("not json")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    private fun callbackFor(resultCode: Int, data: Intent?, requestCode: Int = 1): String? {
        val page = WebView(activity)
        upiIntent.handleResponse(requestCode, resultCode, data, page)
        // Returns only the argument passed to upiIntentCallback, quotes included, or null when
        // nothing was loaded.
        return shadowOf(page).lastLoadedUrl?.substringAfter("pnCheckoutShared.upiIntentCallback(")?.substringBefore(")")
    }

    private fun status(value: String) = Intent().putExtra("Status", value)

    @Test
    fun successfulUpiAnswerReachesPage() {
        assertEquals("'success'", callbackFor(Activity.RESULT_OK, status("SUCCESS")))
    }

    @Test
    fun upiAnswersMapToPendingOrEmpty() {
        assertEquals("''", callbackFor(Activity.RESULT_OK, status("FAILURE")))
        assertEquals("'pending'", callbackFor(Activity.RESULT_OK, status("PENDING")))
        assertEquals("'pending'", callbackFor(Activity.RESULT_OK, status("SUBMITTED")))
        assertEquals("'pending'", callbackFor(Activity.RESULT_OK, status("FAILED")))
        // A non-string Status, empty extras, other keys or no data at all each give 'pending' when
        // the result is OK; only RESULT_CANCELED gives the empty string.
        assertEquals("'pending'", callbackFor(Activity.RESULT_OK, Intent().putExtra("Status", 0)))
        assertEquals("'pending'", callbackFor(Activity.RESULT_OK, Intent().putExtras(Bundle())))
        assertEquals("'pending'", callbackFor(Activity.RESULT_OK, Intent().putExtra("response", "txnId=1")))
        assertEquals("'pending'", callbackFor(Activity.RESULT_OK, null))
        assertEquals("''", callbackFor(Activity.RESULT_CANCELED, null))
        // With request code 2 the page gets no callback at all.
        assertNull(callbackFor(Activity.RESULT_OK, status("SUCCESS"), requestCode = 2))
    }
}

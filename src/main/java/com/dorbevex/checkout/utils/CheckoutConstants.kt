/*
 * Holds fixed values for the checkout flow: remote page, config and script addresses, map key
 * names for error and request data, a failure code, messages shown to users, and the package and
 * activity names of an SMS consent prompt.
 */
package com.dorbevex.checkout.utils

/**
 * Every member is an instance property, so each value is read through a CheckoutConstants object,
 * not statically.
 */
class CheckoutConstants {
    val CHECKOUT_URL = "https://paynimo.com/paynimocheckout/server/others/checkout.html"
    val BANK_CONFIG_URL = "https://paynimo.com/paynimocheckout/server/others/banksConfig.json"
    val CHECKOUT_AUTO_OTP_URL =
        "https://www.paynimo.com/paynimocheckout/server/others/checkout-auto-otp.js"
    /**
     * Only code inside this class may set DEBUG, and none here does, so it stays false.
     */
    var DEBUG = false
        private set
    val ERROR_CODE = "error_code"
    val ERROR_DESC = "error_desc"
    val ERROR_CODE_FAILURE = "0399"
    val ERROR_TECHNICAL =
        "Due to some technical reason we are unable to process your request, please try again later!"
    val ERROR_NETWORK = "We are unable to process your request. Kindly check network connection."
    val ERROR_PRELOAD = "Kindly call preloadData() to initialize."
    val ERROR_DEVICEID =
        "Incorrect device identifier is passed, please use valid Android device associated device identifiers like AndroidSH1, AndroidSH2."
    val ERROR_PAYLOAD = "Payload data is not received."
    val URL = "url"
    val POST_PARAMS = "postParams"
    /**
     * These name the Google Play services screen that asks the user for consent to read a one-time
     * code from an SMS.
     */
    val AUTO_OTP_PACKAGE_NAME = "com.google.android.gms"
    val AUTO_OTP_CLASS_NAME = "com.google.android.gms.auth.api.phone.ui.UserConsentPromptActivity"
}

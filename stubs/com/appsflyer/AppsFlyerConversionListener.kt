/*
 * Stand-in for the AppsFlyer SDK's conversion listener (attribution service that cannot be had here).
 */
package com.appsflyer

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?)

    fun onConversionDataFail(error: String?)
}

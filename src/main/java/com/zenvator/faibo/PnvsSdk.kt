package com.zenvator.faibo

import android.content.Context
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener

/** The carrier login SDK of the process, given the app's secret once. */
object PnvsSdk {
    var initialized = false
        private set

    fun ensureInit(context: Context, tokenListener: TokenResultListener? = null) {
        val helper = PhoneNumberAuthHelper.getInstance(context, tokenListener)
        if (initialized) return
        helper.setAuthSDKInfo(context.getString(R.string.pnvs_sdk_secret))
        initialized = true
    }
}

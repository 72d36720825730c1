// Stand-in for the carrier login SDK's page configs (not served here): only what its page shows is kept.
package com.mobile.auth.gatewayauth

import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate

class AuthRegisterXmlConfig private constructor(val layoutId: Int, val delegate: AbstractPnsViewDelegate) {
    class Builder {
        private lateinit var config: AuthRegisterXmlConfig

        fun setLayout(layoutId: Int, delegate: AbstractPnsViewDelegate) = apply { config = AuthRegisterXmlConfig(layoutId, delegate) }
        fun build() = config
    }
}

class AuthUIConfig {
    var logBtnText = ""
    var logBtnBackgroundPath: String? = null
    var privacyBefore = ""
    var appPrivacyOne: String? = null
    var appPrivacyTwo: String? = null

    class Builder {
        private val config = AuthUIConfig()

        fun setLogBtnText(text: String) = apply { config.logBtnText = text }
        fun setLogBtnBackgroundPath(path: String) = apply { config.logBtnBackgroundPath = path }
        /**
         * This setter and the others that just return this drop their argument, unlike the SDK,
         * whose page applies these styles.
         */
        fun setPageBackgroundPath(path: String) = this
        fun setPrivacyBefore(text: String) = apply { config.privacyBefore = text }
        /**
         * The URL is dropped and only the name reaches the page text, unlike the SDK, which links
         * the name to its URL.
         */
        fun setAppPrivacyOne(name: String, url: String) = apply { config.appPrivacyOne = name }
        fun setAppPrivacyTwo(name: String, url: String) = apply { config.appPrivacyTwo = name }
        fun setStatusBarColor(color: Int) = this
        fun setLightColor(light: Boolean) = this
        fun setNavHidden(hidden: Boolean) = this
        fun setNavReturnHidden(hidden: Boolean) = this
        fun setWebNavColor(color: Int) = this
        fun setLogoHidden(hidden: Boolean) = this
        fun setSloganTextColor(color: Int) = this
        fun setSloganTextSizeDp(size: Int) = this
        fun setNumberColor(color: Int) = this
        fun setNumberSizeDp(size: Int) = this
        fun setNumFieldOffsetY(offset: Int) = this
        fun setLogBtnTextColor(color: Int) = this
        fun setLogBtnTextSizeDp(size: Int) = this
        fun setLogBtnOffsetY(offset: Int) = this
        fun setLogBtnHeight(height: Int) = this
        fun setLogBtnMarginLeftAndRight(margin: Int) = this
        fun setSwitchAccHidden(hidden: Boolean) = this
        fun setCheckboxHidden(hidden: Boolean) = this
        fun setPrivacyState(checked: Boolean) = this
        fun setUncheckedImgPath(path: String) = this
        fun setCheckedImgPath(path: String) = this
        fun setAppPrivacyColor(base: Int, link: Int) = this
        fun setPrivacyTextSizeDp(size: Int) = this
        fun setVendorPrivacyPrefix(prefix: String) = this
        fun setVendorPrivacySuffix(suffix: String) = this
        fun setPrivacyMargin(margin: Int) = this
        fun setPrivacyOffsetY_B(offset: Int) = this
        fun setProtocolGravity(gravity: Int) = this
        fun create() = config
    }
}

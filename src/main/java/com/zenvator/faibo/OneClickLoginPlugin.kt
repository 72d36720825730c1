/*
 * Bridges a Flutter method channel to the carrier one-tap login helper. handle dispatches on the
 * method name. A login call stores its Result as the single pending reply before any asynchronous
 * work starts. Login then reuses a prefetch done within the cache window, or runs one fresh
 * prefetch, and on the UI thread installs the custom page layout and UI config before requesting a
 * token. Token callbacks, the close and help buttons and prefetch failure all finish by taking the
 * pending Result at most once and replying on the main thread, so later callbacks find nothing and
 * are dropped.
 */
package com.zenvator.faibo

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Toast
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 运营商一键登录 - PNVS (Pure Number Verification Service)
 * Flutter Platform Channel: com.lingtong.app/one_click_login
 */
class OneClickLoginPlugin(private val context: Context) {

    companion object {
        const val CHANNEL = "com.lingtong.app/one_click_login"
        private const val TAG = "PnvsLogin"
        /**
         * Timeouts in milliseconds: the first goes to accelerateLoginPage, the second to
         * getLoginToken.
         */
        private const val PREFETCH_TIMEOUT_MS = 3000
        private const val LOGIN_TIMEOUT_MS = 5000

        /** 预取 token 缓存有效期，超时需重新预取。 */
        private const val PREFETCH_CACHE_MS = 30_000L

        /** 用户点击「改用其它方式登录」 */
        private const val DIVERT_HELP = "DIVERT_HELP"

        private val COLOR_NUMBER = Color.parseColor("#1A1A1A")
        private val COLOR_SLOGAN = Color.parseColor("#9E9E9E")
        private val COLOR_PRIVACY_BASE = Color.parseColor("#9E9E9E")
        private val COLOR_PRIVACY_LINK = Color.parseColor("#7B6CF6")
    }

    /**
     * Replies are posted here because SDK callbacks may arrive off the main thread, while a
     * Flutter MethodChannel.Result must be answered on the platform thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Result of the one login in flight, or null when none. It is written only by setPending and
     * cleared only by take, both synchronized, so a second login is rejected and each Result is
     * answered at most once.
     */
    @Volatile
    private var pendingLogin: MethodChannel.Result? = null

    /** 预取成功时刻（SystemClock.elapsedRealtime） */
    @Volatile
    private var prefetchReadyAtMs = 0L

    /**
     * Agreement names and links from the latest login call; buildAuthUiConfig reads them, so they
     * must be set before launchAuthPage runs.
     */
    private var protoOneName = "《用户协议》"
    private var protoOneUrl = ""
    private var protoTwoName = "《隐私认证》"
    private var protoTwoUrl = ""

    /**
     * Created on first use, with tokenListener registered as its callback; ensureInit hands the
     * same listener to PnvsSdk.
     */
    private val authHelper: PhoneNumberAuthHelper by lazy {
        PhoneNumberAuthHelper.getInstance(context, tokenListener)
    }

    fun handle(activity: Activity?, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                ensureInit()
                result.success(true)
            }
            "login" -> {
                if (activity == null) {
                    result.error("NO_ACTIVITY", "Activity 不可用", null)
                    return
                }
                // Missing arguments fall back to default names and empty URLs; a blank URL later
                // leaves that agreement off the page.
                protoOneName = call.argument<String>("userAgreementName") ?: "《用户协议》"
                protoOneUrl = call.argument<String>("userAgreementUrl") ?: ""
                protoTwoName = call.argument<String>("privacyName") ?: "《隐私认证》"
                protoTwoUrl = call.argument<String>("privacyUrl") ?: ""
                // The pending slot is reserved before any SDK work, so a duplicate call gets
                // ALREADY_IN_PROGRESS and the login already running is left untouched.
                if (!setPending(result)) return
                ensureInit()
                // 预取缓存未过期则直接拉起授权页，否则先补取一次
                startLoginWithPrefetchGate(activity)
            }
            "prefetch" -> {
                ensureInit()
                // 预热：提前预取，供登录阶段复用
                authHelper.accelerateLoginPage(PREFETCH_TIMEOUT_MS, prefetchListener)
                // Replies true at once; the prefetch outcome arrives later in prefetchListener and
                // only updates prefetchReadyAtMs.
                result.success(true)
            }
            "quit" -> {
                // Unless the SDK reports itself initialized, quit does not touch authHelper at
                // all.
                if (PnvsSdk.initialized) {
                    authHelper.quitLoginPage()
                }
                result.success(true)
            }
            "checkEnv" -> {
                ensureInit()
                authHelper.checkEnvAvailable(2)
                // The reply is true as soon as the check is started and carries no outcome of it.
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /** 预热结果（独立于登录阶段的预取结果） */
    private val prefetchListener = object : PreLoginResultListener {
        override fun onTokenSuccess(vendorName: String?) {
            // Stamps the success time for startLoginWithPrefetchGate; the failure branch resets it
            // to 0, which that gate treats as no cache.
            prefetchReadyAtMs = SystemClock.elapsedRealtime()
            Log.i(TAG, "warmup prefetch ok vendor=$vendorName")
        }

        override fun onTokenFailed(vendorName: String?, errMsg: String?) {
            prefetchReadyAtMs = 0L
            Log.w(TAG, "warmup prefetch failed vendor=$vendorName msg=$errMsg")
        }
    }

    /**
     * 预取 onTokenSuccess 后才调 getLoginToken。
     * 用户点击登录时：30s 内已预热则直接用；否则以 3s 超时补取一次。
     */
    private fun startLoginWithPrefetchGate(activity: Activity) {
        // Example: a prefetch stamped at 100000 and a login at 125000 give an age of 25000, within
        // 0..30000, so the page opens at once. At 131000 the age is 31000 and a fresh 3 s prefetch
        // runs. A zero stamp always fails the first test.
        val ageMs = SystemClock.elapsedRealtime() - prefetchReadyAtMs
        if (prefetchReadyAtMs > 0 && ageMs in 0..PREFETCH_CACHE_MS) {
            Log.i(TAG, "reuse warmup prefetch cache age=${ageMs}ms → getLoginToken")
            launchAuthPage(activity)
            return
        }

        // This listener is created per call and captures the activity, so the page opens on the
        // activity that asked to log in.
        authHelper.accelerateLoginPage(PREFETCH_TIMEOUT_MS, object : PreLoginResultListener {
            override fun onTokenSuccess(vendorName: String?) {
                prefetchReadyAtMs = SystemClock.elapsedRealtime()
                Log.i(TAG, "prefetch ok before login vendor=$vendorName → getLoginToken")
                launchAuthPage(activity)
            }

            override fun onTokenFailed(vendorName: String?, errMsg: String?) {
                prefetchReadyAtMs = 0L
                // errMsg is parsed as TokenRet JSON; when that yields no code or message, the code
                // PNVS_PREFETCH_FAILED and the raw errMsg or a fixed text are reported.
                val ret = TokenRet.fromJson(errMsg)
                val code = ret?.code ?: "PNVS_PREFETCH_FAILED"
                val msg = ret?.msg ?: errMsg ?: "一键登录环境不可用（取号失败）"
                Log.w(TAG, "prefetch failed before login code=$code msg=$msg vendor=$vendorName")
                deliverError(code, msg)
            }
        })
    }

    private fun launchAuthPage(activity: Activity) {
        // The UI config and getLoginToken run on the UI thread because the prefetch callback that
        // calls this may not.
        activity.runOnUiThread {
            applyAuthUi(activity)
            authHelper.getLoginToken(activity, LOGIN_TIMEOUT_MS)
        }
    }

    private fun applyAuthUi(activity: Activity) {
        // Earlier registrations are removed first, so repeated logins do not stack layouts or keep
        // old agreement links.
        authHelper.removeAuthRegisterXmlConfig()
        authHelper.removeAuthRegisterViewConfig()
        authHelper.addAuthRegisterXmlConfig(
            AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.pnvs_auth_custom, object : AbstractPnsViewDelegate() {
                    override fun onViewCreated(view: View) {
                        // Close and help both end the login through divert, so Flutter receives an
                        // error code and the page closes. The WeChat button only shows a toast and
                        // leaves the login pending.
                        findViewById(R.id.pnvs_btn_close)?.setOnClickListener {
                            divert("USER_CANCELLED", "用户关闭授权页")
                        }
                        findViewById(R.id.pnvs_btn_wechat)?.setOnClickListener {
                            Toast.makeText(activity, "微信登录敬请期待", Toast.LENGTH_SHORT).show()
                        }
                        findViewById(R.id.pnvs_btn_help)?.setOnClickListener {
                            divert(DIVERT_HELP, "改用其它方式登录")
                        }
                    }
                })
                .build()
        )
        authHelper.setAuthUIConfig(buildAuthUiConfig())
    }

    private fun buildAuthUiConfig(): AuthUIConfig {
        // The privacy checkbox is shown and starts unchecked, using the two image resources named
        // below.
        val builder = AuthUIConfig.Builder()
            .setStatusBarColor(Color.TRANSPARENT)
            .setLightColor(true)
            .setNavHidden(true)
            .setNavReturnHidden(true)
            .setWebNavColor(Color.WHITE)
            .setPageBackgroundPath("pnvs_page_bg")
            .setLogoHidden(true)
            .setSloganTextColor(COLOR_SLOGAN)
            .setSloganTextSizeDp(11)
            .setNumberColor(COLOR_NUMBER)
            .setNumberSizeDp(26)
            .setNumFieldOffsetY(180)
            .setLogBtnText("一键快捷登录")
            .setLogBtnTextColor(Color.WHITE)
            .setLogBtnTextSizeDp(16)
            .setLogBtnBackgroundPath("pnvs_login_btn_bg")
            .setLogBtnOffsetY(245)
            .setLogBtnHeight(52)
            .setLogBtnMarginLeftAndRight(40)
            .setSwitchAccHidden(true)
            .setCheckboxHidden(false)
            .setPrivacyState(false)
            .setUncheckedImgPath("pnvs_checkbox_off")
            .setCheckedImgPath("pnvs_checkbox_on")
            .setPrivacyBefore("已阅读并同意")
            .setAppPrivacyColor(COLOR_PRIVACY_BASE, COLOR_PRIVACY_LINK)
            .setPrivacyTextSizeDp(11)
            .setVendorPrivacyPrefix("《")
            .setVendorPrivacySuffix("》")
            .setPrivacyMargin(20)
            .setPrivacyOffsetY_B(70)
            .setProtocolGravity(android.view.Gravity.CENTER_HORIZONTAL)

        // Only agreements with a non-blank URL are added; a blank URL leaves that slot unset even
        // when a name was passed.
        if (protoOneUrl.isNotBlank()) {
            builder.setAppPrivacyOne(protoOneName, protoOneUrl)
        }
        if (protoTwoUrl.isNotBlank()) {
            builder.setAppPrivacyTwo(protoTwoName, protoTwoUrl)
        }

        return builder.create()
    }

    private fun divert(code: String, message: String) {
        // The reply is taken before quitting, so any callback that follows the quit finds no
        // pending Result and is dropped.
        deliverError(code, message)
        authHelper.quitLoginPage()
    }

    private val tokenListener = object : TokenResultListener {
        override fun onTokenSuccess(json: String?) {
            val ret = TokenRet.fromJson(json)
            val code = ret?.code
            val token = ret?.token
            Log.i(TAG, "onTokenSuccess code=$code tokenLen=${token?.length}")
            // Only 600000 completes the login, and only with a non-blank token. 600001 and any
            // other success code return without touching the pending Result.
            when (code) {
                "600000" -> deliverSuccess(token)
                "600001" -> return
            }
        }

        override fun onTokenFailed(json: String?) {
            val ret = TokenRet.fromJson(json)
            Log.w(TAG, "onTokenFailed code=${ret?.code} msg=${ret?.msg}")
            // Codes 700000, 700010 and 700011 are reported as USER_CANCELLED; any other failure
            // passes its own code and message through, with PNVS_FAILED as the fallback.
            when (ret?.code) {
                "700000",
                "700010",
                "700011" -> {
                    deliverError("USER_CANCELLED", "用户取消授权")
                }
                else -> {
                    deliverError(
                        ret?.code ?: "PNVS_FAILED",
                        ret?.msg ?: "一键登录失败"
                    )
                }
            }
            // The page is closed after every failure, once the reply has already been taken.
            authHelper.quitLoginPage()
        }
    }

    private fun ensureInit() {
        PnvsSdk.ensureInit(context, tokenListener)
    }

    @Synchronized
    private fun setPending(result: MethodChannel.Result): Boolean {
        // Only one login may be pending; this test and the assignment run under the instance lock
        // shared with take.
        if (pendingLogin != null) {
            result.error("ALREADY_IN_PROGRESS", "上一次一键登录尚未完成", null)
            return false
        }
        pendingLogin = result
        return true
    }

    @Synchronized
    private fun take(): MethodChannel.Result? = pendingLogin.also { pendingLogin = null }

    private fun deliverSuccess(token: String?) {
        // A success without a token becomes an EMPTY_TOKEN error rather than a reply with a null
        // accessToken.
        if (token.isNullOrBlank()) {
            deliverError("EMPTY_TOKEN", "运营商返回空 token")
            return
        }
        val result = take() ?: return
        // Flutter receives a map with the single key accessToken.
        mainHandler.post { result.success(mapOf("accessToken" to token)) }
    }

    private fun deliverError(code: String, message: String) {
        // Returns silently when nothing is pending, as when a second callback arrives for a login
        // that has already been answered.
        val result = take() ?: return
        mainHandler.post { result.error(code, message, null) }
    }
}

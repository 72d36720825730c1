// Stand-in for the carrier one-click login SDK (a sign-in service, not served here): login can run
// when the SIM is ready, and the auth page is a dialog whose login button gives a random token.
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.util.UUID

interface PreLoginResultListener {
    fun onTokenSuccess(vendorName: String?)
    fun onTokenFailed(vendorName: String?, errMsg: String?)
}

interface TokenResultListener {
    fun onTokenSuccess(json: String?)
    fun onTokenFailed(json: String?)
}

class PhoneNumberAuthHelper private constructor() {
    private lateinit var context: Context
    private var listener: TokenResultListener? = null
    private val xmlConfigs = ArrayList<AuthRegisterXmlConfig>()
    private var uiConfig = AuthUIConfig()
    private var page: Dialog? = null

    private fun ret(code: String, msg: String, token: String? = null) =
        JSONObject().put("code", code).put("msg", msg).put("token", token).toString()

    /** Why one-click login can't run here, or null when the SIM is ready. */
    private fun envError() = context.getSystemService(TelephonyManager::class.java)!!.simState
        .takeIf { it != TelephonyManager.SIM_STATE_READY }?.let { ret("600007", "SIM 卡不可用 ($it)") }

    /**
     * The secret is ignored in this stub, while the SDK uses it to authorize the app.
     */
    fun setAuthSDKInfo(secret: String) {}

    fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener) {
        val error = envError()
        if (error == null) listener.onTokenSuccess(null) else listener.onTokenFailed(null, error)
    }

    fun checkEnvAvailable(type: Int) {
        // This stub reports only failures, unlike the SDK, which also answers a successful check.
        envError()?.let { listener?.onTokenFailed(it) }
    }

    /**
     * This stub shows a Dialog in the given activity and ignores the timeout, unlike the SDK,
     * which opens its own authorization activity.
     */
    fun getLoginToken(activity: Activity, timeout: Int) {
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        for (config in xmlConfigs) {
            val view = LayoutInflater.from(activity).inflate(config.layoutId, root, false)
            root.addView(view)
            config.delegate.rootView = view
            config.delegate.onViewCreated(view)
        }
        root.addView(Button(activity).apply {
            id = android.R.id.button1
            text = uiConfig.logBtnText
            val drawable = resources.getIdentifier(uiConfig.logBtnBackgroundPath, "drawable", activity.packageName)
            if (drawable != 0) setBackgroundResource(drawable)
            setOnClickListener { listener?.onTokenSuccess(ret("600000", "获取 token 成功", UUID.randomUUID().toString())) }
        })
        root.addView(TextView(activity).apply {
            id = android.R.id.text1
            text = uiConfig.privacyBefore + listOfNotNull(uiConfig.appPrivacyOne, uiConfig.appPrivacyTwo).joinToString("")
        })
        page = Dialog(activity).apply {
            setContentView(root)
            setOnCancelListener { listener?.onTokenFailed(ret("700000", "用户取消登录")) }
            show()
        }
        listener?.onTokenSuccess(ret("600001", "唤起授权页成功"))
    }

    fun quitLoginPage() {
        page?.dismiss()
        page = null
    }

    fun addAuthRegisterXmlConfig(config: AuthRegisterXmlConfig) = xmlConfigs.add(config)

    fun removeAuthRegisterXmlConfig() = xmlConfigs.clear()

    fun removeAuthRegisterViewConfig() {}

    fun setAuthUIConfig(config: AuthUIConfig) {
        uiConfig = config
    }

    companion object {
        private val instance = PhoneNumberAuthHelper()

        /** The one helper of the process, answering the latest listener. */
        fun getInstance(context: Context, listener: TokenResultListener?) = instance.also {
            it.context = context.applicationContext
            it.listener = listener
        }
    }
}

/*
 * Drives OneClickLoginPlugin through the activity's channel as the Dart side would, with the SDK's
 * auth page shown as a dialog. Answer keeps the last reply. send and click each idle the main
 * looper afterwards, so work posted during the call finishes first. The tests cover a successful
 * login, leaving the page by back, close or help, prefetch reuse within 30 seconds, and an
 * environment check that fails a pending login. Setting the SIM state to absent makes the SDK here
 * report code 600007.
 */
package com.zenvator.faibo

import android.app.Dialog
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Records the answer to a channel call; an error as "error CODE". */
class Answer : MethodChannel.Result {
    var value: Any? = null
    override fun success(result: Any?) { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode" }
    override fun notImplemented() { value = "notImplemented" }
}

/**
 * The privacy URL is empty, and the page is expected to list only the user agreement.
 */
val agreements = mapOf("userAgreementName" to "《用户协议》", "userAgreementUrl" to "https://example.com/terms",
    "privacyName" to "《隐私政策》", "privacyUrl" to "")

/** Sends [method] on the login channel as Flutter's Dart side would. */
fun MainActivity.send(method: String, arguments: Map<String, Any?>? = null) = Answer().also {
    flutterEngine.dartExecutor.binaryMessenger.send(OneClickLoginPlugin.CHANNEL, MethodCall(method, arguments), it)
    // Idling lets answers posted to the main thread arrive before the Answer is returned.
    shadowOf(Looper.getMainLooper()).idle()
}

fun Dialog.click(id: Int) {
    // !! fails the test at once when the page has no view with this id.
    findViewById<View>(id)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class OneClickLoginPluginTest {
    /**
     * setup() runs onCreate, which calls configureFlutterEngine and so registers the channel
     * handler before any send.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun page() = ShadowDialog.getLatestDialog()

    /**
     * Later environment checks see no SIM, so they fail with 600007.
     */
    private fun removeSim() = shadowOf(activity.application.getSystemService(TelephonyManager::class.java))
        .setSimState(TelephonyManager.SIM_STATE_ABSENT)

    @Test
    fun loginAnswersTheTokenFromAPageShowingOnlyTheAgreementWithAUrl() {
        // The application is expected to have initialized the SDK at startup, before any channel
        // call.
        assertTrue(activity.application is FaiboApplication && PnvsSdk.initialized)
        assertEquals(true, activity.send("init").value)
        assertEquals(true, activity.send("prefetch").value)
        val login = activity.send("login", agreements)
        // A second login while one is pending must be refused, leaving the first one waiting.
        assertEquals("error ALREADY_IN_PROGRESS", activity.send("login", agreements).value)
        assertEquals("已阅读并同意《用户协议》", page().findViewById<TextView>(android.R.id.text1)!!.text.toString())
        page().click(android.R.id.button1)
        // The login button gives a random UUID, so only the token's length is checked.
        assertTrue((login.value as Map<*, *>)["accessToken"].toString().length > 8)
        assertEquals(true, activity.send("quit").value)
        assertFalse(page().isShowing)
        assertEquals("notImplemented", activity.send("share").value)
    }

    @Test
    fun loginIsAnsweredWithAnErrorWithoutActivityOrWhenThePageIsLeft() {
        val noActivity = Answer()
        // Without an activity, login must fail before any page is opened.
        OneClickLoginPlugin(activity).handle(null, MethodCall("login"), noActivity)
        assertEquals("error NO_ACTIVITY", noActivity.value)
        val back = activity.send("login", agreements)
        // cancel() fires the dialog's cancel listener, which reports code 700000; the expected
        // answer is USER_CANCELLED.
        page().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("error USER_CANCELLED", back.value)
        val closed = activity.send("login", agreements)
        page().click(R.id.pnvs_btn_close)
        assertEquals("error USER_CANCELLED", closed.value)
        assertFalse(page().isShowing)
        val helped = activity.send("login", agreements)
        // The WeChat button only shows a toast and keeps the login pending, so the help button can
        // still answer it.
        page().click(R.id.pnvs_btn_wechat)
        assertEquals("微信登录敬请期待", ShadowToast.getTextOfLatestToast())
        page().click(R.id.pnvs_btn_help)
        assertEquals("error DIVERT_HELP", helped.value)
        assertFalse(page().isShowing)
    }

    @Test
    fun loginReusesAPrefetchFor30SecondsThenAnswersAFailedPrefetchsCode() {
        activity.send("prefetch")
        removeSim()
        // At 29 seconds the prefetch is still fresh, so login opens the page despite the missing
        // SIM.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        val reused = activity.send("login", agreements)
        page().cancel()
        // The extra 2 seconds bring the total to 31, past the 30-second limit, so the next login
        // cannot reuse the prefetch and gets the SIM error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("error USER_CANCELLED", reused.value)
        assertEquals("error 600007", activity.send("login", agreements).value)
    }

    @Test
    fun aFailedEnvironmentCheckFailsThePendingLoginAndQuitsThePage() {
        val login = activity.send("login", agreements)
        removeSim()
        // checkEnv itself answers true, while its failure goes to the login that is pending.
        assertEquals(true, activity.send("checkEnv").value)
        assertEquals("error 600007", login.value)
        assertFalse(page().isShowing)
    }
}

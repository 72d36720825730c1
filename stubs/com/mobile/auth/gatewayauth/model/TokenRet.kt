// Stand-in for the carrier login SDK's token result (not served here), read from the SDK's JSON.
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet(val code: String?, val msg: String?, val token: String?) {
    companion object {
        fun fromJson(json: String?) = runCatching {
            JSONObject(json!!).run { TokenRet(optString("code", null), optString("msg", null), optString("token", null)) }
        }.getOrNull()
    }
}

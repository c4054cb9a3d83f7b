// Stand-in for the App Check SDK's token: read from a stored default token (JSON) or wrapped raw.
package com.google.firebase.appcheck.internal

import org.json.JSONObject

class DefaultAppCheckToken(val token: String) {
    companion object {
        fun constructFromRawToken(rawToken: String) = DefaultAppCheckToken(rawToken)

        fun deserializeTokenFromJsonString(storedToken: String) =
            DefaultAppCheckToken(JSONObject(storedToken).getString("token"))
    }
}

// Stand-in for the App Check SDK's token: b reads a stored default token (JSON), a wraps a raw one.
package z4

import org.json.JSONObject

class a_2(val token: String) {
    companion object {
        fun a(rawToken: String) = a_2(rawToken)

        fun b(storedToken: String) = a_2(JSONObject(storedToken).getString("token"))
    }
}

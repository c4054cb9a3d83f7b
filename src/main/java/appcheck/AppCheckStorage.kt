package appcheck

import android.content.Context
import android.content.SharedPreferences
import com.google.common.base.Supplier
import com.google.common.base.Suppliers
import logging.Logger
import com.google.firebase.appcheck.internal.DefaultAppCheckToken

/** Where App Check keeps its token: the SharedPreferences of the given name, opened when first asked. */
class AppCheckStorage(context: Context, name: String) {
    val preferences: Supplier<SharedPreferences> =
        Suppliers.memoize { context.getSharedPreferences(name, Context.MODE_PRIVATE) }

    companion object {
        val logger = Logger("StorageHelper")
    }
}

/** A request for the App Check token, which keeps the last token loaded from storage. */
class AppCheckRequest(val storage: AppCheckStorage) {
    var cachedToken: DefaultAppCheckToken? = null
}

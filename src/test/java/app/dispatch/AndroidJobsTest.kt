/*
 * Runs MultiTaskRunnable under Robolectric for its Android kinds and checks each effect. Kind 10
 * hands an intent to a receiver, 15 finishes a scheduler job without reschedule, 23 sets a
 * typeface on a view, and 26 runs against a layout without throwing. The App Check cases store a
 * token type and a token in SharedPreferences. They then run kind -1 against an AppCheckRequest
 * whose cached token is preset, and check the resolved task, the resulting cached token, the log
 * and what is left in storage.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Typeface
import android.widget.FrameLayout
import android.widget.TextView
import appcheck.AppCheckRequest
import appcheck.AppCheckStorage
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.appcheck.internal.DefaultAppCheckToken
import intents.IntentReceiver
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import text.TypefaceTarget

@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storage = AppCheckStorage(context, "app_check")
    private val earlier = DefaultAppCheckToken("earlier")

    @Test
    fun intentReachesTheReceiver() {
        val intent = Intent("action")
        var received: Intent? = null
        // received is captured by the lambda, so assertSame proves that the exact intent object
        // reached the receiver.
        MultiTaskRunnable(10, IntentReceiver { received = it }, intent).run()
        assertSame(intent, received)
    }

    @Test
    fun jobIsReportedFinishedWithoutReschedule() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        val params = JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null)
        // The service is built through Robolectric so that its shadow records whether the job was
        // finished and with which reschedule flag.
        MultiTaskRunnable(15, service, params).run()
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun typefaceIsAppliedToTheView() {
        val view = TextView(context)
        MultiTaskRunnable(23, TypefaceTarget(view), Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, view.typeface)
    }

    @Test
    fun viewTransitionEndsWithoutThrowing() {
        // Passes only when run returns normally; Unit is just the payload.
        MultiTaskRunnable(26, FrameLayout(context), Unit).run()
    }

    /** Stores the type and token (null removes one), then runs the token load; it must resolve with null. */
    private fun load(type: String?, token: String?): AppCheckRequest {
        // apply updates the in-memory preferences at once, so the load below already sees these
        // values; putString with null removes the key.
        storage.preferences.get().edit()
            .putString("com.google.firebase.appcheck.TOKEN_TYPE", type)
            .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", token).apply()
        val request = AppCheckRequest(storage)
        // Presetting earlier makes it visible when a load leaves the cached token untouched.
        request.cachedToken = earlier
        val source = TaskCompletionSource<Any?>()
        MultiTaskRunnable(-1, request, source).run()
        // Every load must resolve with null, whatever it did to the cached token.
        assertNull(source.task.get(5, SECONDS))
        return request
    }

    @Test
    fun storedTokenIsReadByItsType() {
        // DEFAULT tokens are stored as JSON and read from the token field, while UNKNOWN tokens
        // are stored as the bare string.
        assertEquals("parsed", load("DEFAULT_APP_CHECK_TOKEN", """{"token":"parsed"}""").cachedToken!!.token)
        assertEquals("raw", load("UNKNOWN_APP_CHECK_TOKEN", "raw").cachedToken!!.token)
    }

    @Test
    fun unknownTypeIsLoggedAndRemovedWhileAMissingTypeKeepsTheEarlierToken() {
        assertSame(earlier, load("OTHER", "raw").cachedToken)
        // An unknown type logs once under StorageHelper, the tag of AppCheckStorage's logger, and
        // the stored entries are cleared.
        assertTrue(ShadowLog.getLogsForTag("StorageHelper").single().msg.contains("with type [OTHER]"))
        assertTrue(storage.preferences.get().all.isEmpty())
        // With the type key removed, the earlier token stays even though a token string is stored.
        assertSame(earlier, load(null, "raw").cachedToken)
    }
}

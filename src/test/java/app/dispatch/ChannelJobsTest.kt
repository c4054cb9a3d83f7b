/*
 * Checks the channel kinds of MultiTaskRunnable against a BinaryMessenger whose handlers record
 * what reaches Dart. Kinds 0-3 and 6-9 relay a value, a boxed Ref value or an error into a
 * ResultCallback, either directly or through a holder or handler. Kind 4 forwards a background
 * message and releases a latch, and 5 reinitializes and empties CacheRegistry. Kind 13 pushes an
 * event through an EventRouter's sink, and 14 posts a JavaScript channel message, but only for a
 * handle registered in its InstanceRegistry. JUnit builds a new instance per test, so sent and
 * replies start empty each time.
 */
package app.dispatch

import android.content.Intent
import channels.ChannelResultHolder
import com.google.android.gms.tasks.TaskCompletionSource
import handlers.ResultHandler
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.jvm.internal.Ref
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import outcomes.FlutterError
import outcomes.Outcome
import pigeon.ApiContext
import pigeon.ChannelApi
import pigeon.InstanceRegistry
import pigeon.ReplyCallback
import pigeon.WebViewHandle
import registry.CacheRegistry
import results.ResultCallback
import results.ResultValue
import store.EventData
import store.EventRouter

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    private val messenger = BinaryMessenger()
    private val sent = ArrayList<Any?>()
    private val replies = ArrayList<ReplyCallback>()

    @Test
    fun relaysHandTheSinkTheValueTheBoxedValueOrTheError() {
        val got = ArrayList<Any?>()
        val sink = ResultCallback<Any?> { got.add(it) }
        val holder = ChannelResultHolder(sink)
        // The handler starts with a sink that fails the test if used, so the later swap proves
        // that kinds 6-9 read the sink only when they run.
        val handler = ResultHandler(ResultCallback<Any?> { throw AssertionError("old sink") })
        val value = ResultValue(1)
        val box = Ref.ObjectRef<Any?>().apply { element = "boxed" }
        val error = FlutterError("code", "message")
        val outcome = Outcome("outcome")
        val tasks = listOf(
            MultiTaskRunnable(0, sink, value), MultiTaskRunnable(1, holder, value),
            MultiTaskRunnable(2, holder, box), MultiTaskRunnable(3, holder, error),
            MultiTaskRunnable(6, handler, box), MultiTaskRunnable(7, handler, value),
            MultiTaskRunnable(8, handler, outcome), MultiTaskRunnable(9, handler, error)
        )
        // The sink is swapped after the tasks are built, so each handler task must call handler()
        // at run time.
        handler.sink = sink
        tasks.forEach { it.run() }
        // The expected order follows the task list: ResultValue objects arrive as they are, the
        // Ref box is unwrapped to its element, and errors and outcomes arrive unchanged.
        assertEquals(listOf(value, value, "boxed", error, "boxed", value, outcome, error), got)
    }

    @Test
    fun backgroundMessageReachesDartAndReleasesTheLatch() {
        val intent = Intent("message")
        val latch = CountDownLatch(1)
        // Kind 4 sends through the background executor's messenger, so the test points it at its
        // own.
        FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.messenger = messenger
        messenger.setMessageHandler("plugins.flutter.io/firebase_messaging_background") { message, reply ->
            sent.add(message)
            reply(null)
        }
        // The handler replies at once, so the latch should already be at zero when run returns.
        MultiTaskRunnable(4, intent, latch).run()
        assertEquals(listOf(intent), sent)
        assertEquals(0, latch.count)
    }

    @Test
    fun reinitResolvesWithNullAndEmptiesTheCaches() {
        // caches lives in the companion, so a fresh CacheRegistry passed to kind 5 still clears
        // this entry.
        CacheRegistry.caches["plugin"] = Any()
        val source = TaskCompletionSource<Any?>()
        MultiTaskRunnable(5, source, CacheRegistry()).run()
        assertNull(source.task.get(5, SECONDS))
        assertTrue(CacheRegistry.caches.isEmpty())
    }

    @Test
    fun eventReachesDartThroughTheRoutersSink() {
        val router = EventRouter()
        val event = EventData("event")
        messenger.setMessageHandler("events") { message, _ -> sent.add(message) }
        // The sink is set on the router's holder just before the run, so kind 13 must read it from
        // there at run time.
        router.holder.sink = EventSink(messenger, "events")
        MultiTaskRunnable(13, router, event).run()
        assertEquals(listOf(event), sent)
    }

    /**
     * Builds a handle whose ApiContext has a fresh registry and adds the handle only when
     * registered. It then posts "hello" on the postMessage channel, whose handler records the
     * message and the reply callback and answers "done".
     */
    private fun postMessage(registered: Boolean): WebViewHandle {
        val registry = InstanceRegistry()
        val handle = WebViewHandle(ChannelApi(ApiContext(messenger, registry)))
        if (registered) registry.addInstance(handle)
        messenger.setMessageHandler("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage") { message, reply ->
            sent.add(message)
            // The cast checks that kind 14 passes a ReplyCallback as the reply; its handler keeps
            // the answer.
            replies.add(reply as ReplyCallback)
            reply("done")
        }
        MultiTaskRunnable(14, handle, "hello").run()
        return handle
    }

    @Test
    fun postMessageSendsHandleAndMessageAndTakesTheReply() {
        val handle = postMessage(registered = true)
        // The channel message is a two-item list: the handle, then the text.
        assertEquals(listOf(listOf(handle, "hello")), sent)
        assertEquals("done", replies.single().handler.reply)
    }

    @Test
    fun postMessageSendsNothingForAMissingInstance() {
        // With the handle absent from the registry, nothing reaches the channel handler.
        postMessage(registered = false)
        assertTrue(sent.isEmpty())
    }
}

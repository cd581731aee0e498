/*
 * Robolectric tests for HealthRecordBridge, whose constructors and four slots, first to fourth,
 * serve several roles: fragment store, attributed string, SQLite result holder, channel endpoint
 * and run-once store migrator. Static helpers build workout maps, record type names, the library
 * path and log output. Each test fills the slots for one role and checks what comes out.
 */
package app.healthsync

import android.health.connect.datatypes.ExerciseSessionType
import android.os.Bundle
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import app.platform.BaseQuery
import embedding.EngineHandle
import fragments.FragmentStateHolder
import fragments.HostedFragment
import fragments.RetainedFragments
import io.flutter.plugin.common.TaskQueue
import io.flutter.view.LocaleStringAttribute
import io.flutter.view.StringAttribute
import io.flutter.view.StringAttributeType
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import model.OriginInfo
import model.RecordMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import persist.PersistentStore
import persist.StoreState
import records.BloodPressureRecord
import records.StepsRecord
import records.WorkoutRecord

@RunWith(RobolectricTestRunner::class)
class HealthRecordBridgeTest {
    /**
     * Gives each test a fresh temporary folder for store files, removed afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun fragmentStoreTracksAddedActiveAndSavedFragments() {
        // The Int constructor makes a fragment store, the same way FragmentHost builds its own.
        val store = HealthRecordBridge(0)
        val fragment = HostedFragment("parent")
        store.addFragment(fragment)
        assertEquals(listOf(fragment), store.addedFragments())
        assertTrue(fragment.added)
        // Adding a fragment that is already in the added list throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { store.addFragment(fragment) }

        val holder = FragmentStateHolder(fragment)
        store.makeActive(holder)
        // A second holder for the same fragment does not replace the first, so activeHolders still
        // lists only the original.
        store.makeActive(FragmentStateHolder(fragment))
        assertSame(fragment, store.findActiveFragment("parent"))
        assertEquals(listOf(holder), store.activeHolders())
        assertEquals(listOf(fragment), store.activeFragments())

        val child = HostedFragment("child")
        // findByWho also searches the child managers' stores, so a fragment that is active only in
        // the parent's child store is still found.
        fragment.childManager.store.makeActive(FragmentStateHolder(child))
        assertSame(child, store.findByWho("child"))

        fragment.retained = true
        val retained = RetainedFragments()
        retained.add(fragment)
        // The fourth slot holds the retained set that makeInactive updates.
        store.fourth = retained
        // A retained fragment leaves the set when made inactive, and its place in the active list
        // becomes null instead of being dropped.
        store.makeInactive(holder)
        assertTrue(retained.isEmpty())
        assertEquals(listOf(null), store.activeFragments())

        val first = Bundle()
        val second = Bundle()
        // putSavedState returns the previous Bundle for the key, and null removes the entry, so a
        // second null put returns null.
        assertNull(store.putSavedState("key", first))
        assertSame(first, store.putSavedState("key", second))
        assertSame(second, store.putSavedState("key", null))
        assertNull(store.putSavedState("key", null))
    }

    @Test
    fun attributedStringCarriesItsSpans() {
        // The no-argument bridge is filled by hand: text in first, a locale tag in second, the
        // attribute list in third and a URL in fourth.
        val bridge = HealthRecordBridge()
        bridge.first = "hello world"
        bridge.second = "fr"
        bridge.third = arrayListOf(StringAttribute(0, 5, StringAttributeType.SPELL_OUT), LocaleStringAttribute(6, 11, "de"))
        bridge.fourth = "https://example.org"
        val string = bridge.toSpannableString()!!

        // The spell-out attribute becomes a TtsSpan over its own range, 0 to 5.
        val tts = string.getSpans(0, 11, TtsSpan::class.java).single()
        assertEquals(listOf(0, 5), listOf(string.getSpanStart(tts), string.getSpanEnd(tts)))
        // Locale spans come both from the attribute range 6 to 11 and from the whole-string locale
        // in second, keyed here by language tag.
        val locales = string.getSpans(0, 11, LocaleSpan::class.java).associate {
            it.locale!!.toLanguageTag() to listOf(string.getSpanStart(it), string.getSpanEnd(it))
        }
        assertEquals(mapOf("de" to listOf(6, 11), "fr" to listOf(0, 11)), locales)
        // The URL in fourth is applied over the whole text, 0 to 11.
        val url = string.getSpans(0, 11, URLSpan::class.java).single()
        assertEquals("https://example.org", url.url)
        assertEquals(listOf(0, 11), listOf(string.getSpanStart(url), string.getSpanEnd(url)))

        // A bridge with no text gives null, not an empty string.
        assertNull(HealthRecordBridge().toSpannableString())
    }

    @Test
    fun sqliteResultHolderKeepsResultAndError() {
        val bridge = HealthRecordBridge()
        // Used as a result callback, success stores the value in third.
        bridge.success(42)
        assertEquals(42, bridge.third)
        val details = hashMapOf("sql" to "SELECT")
        // error puts the fixed code sqlite_error in first, the message in second and the details
        // in fourth.
        bridge.error("no such table", details)
        assertEquals(listOf("sqlite_error", "no such table", details), listOf(bridge.first, bridge.second, bridge.fourth))
    }

    @Test
    fun channelHandlerAnswersAMessageSentThroughAnotherBridge() {
        val engine = EngineHandle()
        val codec = BaseQuery.getSharedInstance()
        // The loop runs the same exchange with a server that has no task queue and with one that
        // has a queue.
        for (queue in listOf(null, TaskQueue())) {
            // Engine, channel name, codec and optional queue make a channel endpoint. The codec
            // goes into third, where the message and reply adapters read it.
            val server = HealthRecordBridge(engine, "echo", codec, queue)
            server.setHandler { message, reply -> reply.reply("echo $message") }
            val answers = ArrayList<Any?>()
            val client = HealthRecordBridge(engine, "echo", codec, null)
            // The assertion follows with no waiting, so each reply must arrive while sendMessage
            // is still running here.
            client.sendMessage("ping") { answers.add(it) }
            // Once the handler is removed, the next send on the channel comes back with a null
            // reply.
            server.setHandler(null)
            client.sendMessage("ping") { answers.add(it) }
            assertEquals(listOf("echo ping", null), answers)
        }
    }

    @Test
    fun runOnceMigratesTheStoreOnceUnderItsLock() = runBlocking {
        val file = File(folder.root, "store")
        file.writeText("v1")
        val store = PersistentStore(file)
        var runs = 0
        // The first task counts its runs and checks that the store's mutex is held while it runs.
        val tasks = listOf<(String?) -> String?>(
            { runs++; assertTrue(store.coordinator().mutex.isLocked); "$it+a" },
            { "$it+b" }
        )
        val bridge = runOnceBridge(store, tasks)
        bridge.runOnce()
        // The second runOnce must not run the tasks again. The tasks run in list order, each
        // appending to the old value, so v1 becomes v1+a and then v1+a+b.
        bridge.runOnce()
        assertEquals(1, runs)
        assertEquals("v1+a+b", file.readText())
        // After migrating, the cache holds the final state.
        assertEquals(StoreState("v1+a+b"), store.cache.state)

        val plain = PersistentStore(File(folder.root, "absent"))
        // With no file and no tasks the state is null, and since the value did not change, no file
        // is written.
        runOnceBridge(plain, null).runOnce()
        assertEquals(StoreState(null), plain.cache.state)
        assertFalse(plain.file.exists())
    }

    /**
     * first holds a Mutex, second a deferred completion, third the task list that InitBlock reads
     * and fourth the store.
     */
    private fun runOnceBridge(store: PersistentStore, tasks: List<*>?) = HealthRecordBridge().apply {
        first = Mutex()
        second = CompletableDeferred<Unit>()
        third = tasks
        fourth = store
    }

    @Test
    fun workoutMapNamesTypeTimesAndSource() {
        // The recording method code 2 and the origin package must reach the map unchanged.
        val metadata = RecordMetadata(2, "w-1", OriginInfo("com.example.watch"), Instant.EPOCH, null, 0, null)
        val running = WorkoutRecord(
            ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING, Instant.ofEpochMilli(1000), Instant.ofEpochMilli(61000), metadata
        )
        // workoutToMap takes a bridge first. The activity name is the platform constant's name
        // with its prefix removed.
        val map = HealthRecordBridge.workoutToMap(HealthRecordBridge(), running)
        assertEquals("RUNNING", map["workoutActivityType"])
        assertEquals("w-1", map["uuid"])
        // Start and end come out as epoch milliseconds.
        assertEquals(listOf(1000L, 61000L), listOf(map["date_from"], map["date_to"]))
        assertEquals("com.example.watch", map["source_name"])
        assertEquals(2, map["recording_method"])

        // A code with no platform name, such as -5, falls back to OTHER.
        val unknown = WorkoutRecord(-5, Instant.EPOCH, Instant.EPOCH, metadata)
        assertEquals("OTHER", HealthRecordBridge.workoutToMap(HealthRecordBridge(), unknown)["workoutActivityType"])
    }

    @Test
    fun recordTypesNameEachRecord() {
        val bridge = HealthRecordBridge()
        // Blood pressure expands to two type names, steps to one, and a workout to none.
        assertEquals(
            listOf("BLOOD_PRESSURE_SYSTOLIC", "BLOOD_PRESSURE_DIASTOLIC"), HealthRecordBridge.recordTypes(bridge, BloodPressureRecord())
        )
        assertEquals(listOf("STEPS"), HealthRecordBridge.recordTypes(bridge, StepsRecord()))
        val workout = WorkoutRecord(0, Instant.EPOCH, Instant.EPOCH, RecordMetadata(0, "", OriginInfo(""), Instant.EPOCH, null, 0, null))
        assertEquals(emptyList<String>(), HealthRecordBridge.recordTypes(bridge, workout))
    }

    @Test
    fun libraryFileIsInTheAppLibDir() {
        val context = RuntimeEnvironment.getApplication()
        // The expected path is libflutter.so inside the app's private lib directory.
        assertEquals(File(context.getDir("lib", 0), "libflutter.so"), HealthRecordBridge().libraryFile(context))
    }

    @Test
    fun logReachesTheEngineOnlyWithALogSink() {
        val saved = Locale.getDefault()
        // With a German default locale, the expected 16.5 proves that log formatting does not
        // follow the default locale, which would give 16,5.
        Locale.setDefault(Locale.GERMANY)
        try {
            // Without a LogSink in fourth, the message is dropped and nothing reaches the flutter
            // tag.
            HealthRecordBridge().log("dropped %d", 1)
            assertTrue(ShadowLog.getLogsForTag("flutter").isEmpty())
            val bridge = HealthRecordBridge()
            // Any LogSink object in fourth turns on forwarding to the flutter log tag.
            bridge.fourth = object : LogSink {}
            bridge.log("%d frames in %.1f ms", 1200, 16.5)
            assertEquals(listOf("1200 frames in 16.5 ms"), ShadowLog.getLogsForTag("flutter").map { it.msg })
        } finally {
            // Restores the saved default so that later tests see the usual locale.
            Locale.setDefault(saved)
        }
    }
}

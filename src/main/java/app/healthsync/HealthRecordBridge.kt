/*
 * HealthRecordBridge is a multi-purpose holder whose four untyped slots are reinterpreted by each
 * method through casts. Fragment bookkeeping uses the first slot as the added list, the second as
 * the active map keyed by `who`, the third as the saved-state map and the fourth as the
 * retained-fragment set. Channel methods use the slots as name, messenger, codec and optional task
 * queue. The callback methods write error or result fields. The companion turns health records
 * into maps and type names. A method must only be called on an instance built for its role,
 * because a slot of the wrong type throws ClassCastException.
 */
package app.healthsync

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Log
import callback.ResultCallback
import fragments.FragmentHost
import fragments.FragmentStateHolder
import fragments.HostedFragment
import fragments.RetainedFragments
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.common.TaskQueue
import io.flutter.view.LocaleStringAttribute
import io.flutter.view.StringAttribute
import io.flutter.view.StringAttributeType
import java.io.File
import java.io.Serializable
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import messaging.BinaryMessenger
import messaging.MessageCodec
import messaging.MessageHandler
import messaging.Reply
import messaging.ReplyHandler
import persist.InitBlock
import persist.PersistentStore
import records.ActiveEnergyBurnedRecord
import records.ActivityIntensityRecord
import records.BasalEnergyBurnedRecord
import records.BloodGlucoseRecord
import records.BloodOxygenRecord
import records.BloodPressureRecord
import records.BodyFatRecord
import records.BodyTemperatureRecord
import records.BodyWaterMassRecord
import records.DistanceRecord
import records.FlightsClimbedRecord
import records.HealthRecord
import records.HeartRateRecord
import records.HeartRateVariabilityRecord
import records.HeightRecord
import records.LeanBodyMassRecord
import records.MenstruationFlowRecord
import records.NutritionRecord
import records.RespiratoryRateRecord
import records.RestingHeartRateRecord
import records.SkinTemperatureRecord
import records.SleepSessionRecord
import records.SpeedRecord
import records.StepsRecord
import records.TotalCaloriesBurnedRecord
import records.WaterRecord
import records.WeightRecord
import records.WorkoutRecord
import workout.WorkoutTypes

/**
 * Holder whose four slots take a different role depending on how it was built:
 * fragment bookkeeping, an attributed string, an sqlite result, a message channel
 * or a run-once initializer.
 */
class HealthRecordBridge : ResultCallback {
    /**
     * Holds the added-fragment list, the channel name, the span text, the run-once mutex or the
     * error marker, depending on the role.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    @JvmField
    var fourth: Any? = null

    /**
     * Builds the collection-backed layout used by the fragment methods; the fourth slot stays null
     * until assigned.
     */
    constructor(kind: Int) {
        when (kind) {
            // Kind 6 gets a hash set and two task queues instead of the list and maps.
            6 -> {
                first = HashSet<Any?>()
                second = TaskQueue()
                third = TaskQueue()
            }
            else -> {
                first = ArrayList<Any?>()
                second = HashMap<Any?, Any?>()
                third = HashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Channel layout, used by sendMessage and setHandler; a null task queue makes setHandler
     * register without a queue.
     */
    constructor(messenger: BinaryMessenger, name: String, codec: MessageCodec, taskQueue: TaskQueue?) {
        second = messenger
        first = name
        third = codec
        fourth = taskQueue
    }

    /**
     * Leaves every slot null so callers can assign them directly, as toSpannableString, runOnce
     * and the callback methods expect.
     */
    constructor()

    companion object {
        @JvmStatic
        fun workoutToMap(bridge: HealthRecordBridge, record: WorkoutRecord): Map<String, Any?> {
            val activityType = WorkoutTypes.names[record.exerciseType] ?: "OTHER"
            val metadata = record.metadata
            return mapOf(
                "uuid" to metadata.id,
                "workoutActivityType" to activityType,
                "totalDistance" to null,
                "totalDistanceUnit" to null,
                "totalEnergyBurned" to null,
                "totalEnergyBurnedUnit" to null,
                "totalSteps" to null,
                "totalStepsUnit" to null,
                "unit" to "MINUTES",
                "date_from" to record.startTime.toEpochMilli(),
                "date_to" to record.endTime.toEpochMilli(),
                "source_id" to "",
                "source_name" to metadata.dataOrigin.packageName,
                "recording_method" to metadata.recordingMethod
            )
        }

        @JvmStatic
        fun recordTypes(bridge: HealthRecordBridge, record: HealthRecord): List<String> {
            if (record is WeightRecord) {
                return listOf("WEIGHT")
            }
            if (record is HeightRecord) {
                return listOf("HEIGHT")
            }
            if (record is BodyFatRecord) {
                return listOf("BODY_FAT_PERCENTAGE")
            }
            if (record is LeanBodyMassRecord) {
                return listOf("LEAN_BODY_MASS")
            }
            if (record is StepsRecord) {
                return listOf("STEPS")
            }
            if (record is ActiveEnergyBurnedRecord) {
                return listOf("ACTIVE_ENERGY_BURNED")
            }
            if (record is HeartRateRecord) {
                return listOf("HEART_RATE")
            }
            if (record is BodyTemperatureRecord) {
                return listOf("BODY_TEMPERATURE")
            }
            if (record is SkinTemperatureRecord) {
                return listOf("SKIN_TEMPERATURE")
            }
            if (record is BodyWaterMassRecord) {
                return listOf("BODY_WATER_MASS")
            }
            if (record is BloodPressureRecord) {
                return listOf("BLOOD_PRESSURE_SYSTOLIC", "BLOOD_PRESSURE_DIASTOLIC")
            }
            if (record is BloodOxygenRecord) {
                return listOf("BLOOD_OXYGEN")
            }
            if (record is BloodGlucoseRecord) {
                return listOf("BLOOD_GLUCOSE")
            }
            if (record is HeartRateVariabilityRecord) {
                return listOf("HEART_RATE_VARIABILITY_RMSSD")
            }
            if (record is DistanceRecord) {
                return listOf("DISTANCE_DELTA")
            }
            if (record is WaterRecord) {
                return listOf("WATER")
            }
            if (record is SleepSessionRecord) {
                return listOf("SLEEP_SESSION")
            }
            if (record is NutritionRecord) {
                return listOf("NUTRITION")
            }
            if (record is RestingHeartRateRecord) {
                return listOf("RESTING_HEART_RATE")
            }
            if (record is BasalEnergyBurnedRecord) {
                return listOf("BASAL_ENERGY_BURNED")
            }
            if (record is FlightsClimbedRecord) {
                return listOf("FLIGHTS_CLIMBED")
            }
            if (record is RespiratoryRateRecord) {
                return listOf("RESPIRATORY_RATE")
            }
            if (record is TotalCaloriesBurnedRecord) {
                return listOf("TOTAL_CALORIES_BURNED")
            }
            if (record is MenstruationFlowRecord) {
                return listOf("MENSTRUATION_FLOW")
            }
            if (record is SpeedRecord) {
                return listOf("SPEED")
            }
            if (record is ActivityIntensityRecord) {
                return listOf("ACTIVITY_INTENSITY")
            }
            return emptyList()
        }
    }

    fun addFragment(fragment: HostedFragment) {
        // Rejects duplicates before taking the lock. The add itself happens under the list's
        // monitor, the same one addedFragments copies under.
        if ((first as ArrayList<Any?>).contains(fragment)) {
            throw IllegalStateException("Fragment already added: $fragment")
        }
        synchronized(first as ArrayList<Any?>) {
            (first as ArrayList<Any?>).add(fragment)
        }
        // The flag is set only after the fragment is in the list, so a duplicate throws before any
        // state changes.
        fragment.added = true
    }

    /**
     * Uses the first slot as text, the third as attribute list, the fourth as URL and the second
     * as locale tag; text null means no string at all.
     */
    fun toSpannableString(): SpannableString? {
        if (first as String? == null) {
            return null
        }
        val string = SpannableString(first as String)
        val attributes = third as ArrayList<StringAttribute>?
        if (attributes != null) {
            for (attribute in attributes) {
                // A spell-out attribute adds a verbatim TtsSpan and a locale attribute a LocaleSpan
                // over the attribute's range; any other kind is skipped.
                val type = attribute.type
                if (type != StringAttributeType.SPELL_OUT) {
                    if (type != StringAttributeType.LOCALE) {
                        continue
                    }
                    val locale = Locale.forLanguageTag((attribute as LocaleStringAttribute).locale)
                    string.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
                    continue
                }
                // Flag 0 is passed to setSpan for every span here, including the LocaleSpan and
                // URLSpan calls below.
                string.setSpan(TtsSpan.Builder<TtsSpan.Builder<*>>(TtsSpan.TYPE_VERBATIM).build(), attribute.start, attribute.end, 0)
            }
        }
        // A non-empty URL links the whole text, from index 0 to its full length, regardless of
        // attribute ranges.
        val url = fourth as String?
        if (url != null && !url.isEmpty()) {
            string.setSpan(URLSpan(url), 0, (first as String).length, 0)
        }
        // The whole-text locale is added after the per-range spans, so a range with its own
        // LocaleSpan carries two overlapping locale spans.
        val localeTag = second as String?
        if (localeTag != null && !localeTag.isEmpty()) {
            val locale = Locale.forLanguageTag(localeTag)
            string.setSpan(LocaleSpan(locale), 0, (first as String).length, 0)
        }
        return string
    }

    /**
     * Expects the third slot to be a task list and the fourth a PersistentStore. With pending
     * tasks, the state is read through InitBlock under the store coordinator's lock; with none, it
     * is read directly. Either way the resulting state replaces the cache.
     */
    suspend fun initialize() {
        val tasks = third as List<*>?
        val store = fourth as PersistentStore
        val state = if (tasks != null && !tasks.isEmpty()) {
            store.coordinator().lock(InitBlock(store, this, null))
        } else {
            PersistentStore.readState(store, false)
        }
        store.cache.update(state)
    }

    /**
     * Marks the holder with "sqlite_error" in the first slot. The third slot is untouched, so an
     * earlier success result stays visible.
     */
    override fun error(message: String?, details: HashMap<*, *>?) {
        first = "sqlite_error"
        second = message
        fourth = details
    }

    fun findActiveFragment(who: String): HostedFragment? {
        // A key that makeInactive has nulled out is treated the same as an absent key and returns
        // null.
        val holder = (second as HashMap<*, FragmentStateHolder?>)[who]
        if (holder != null) {
            return holder.fragment
        }
        return null
    }

    /**
     * Depth-first search. Each active fragment is checked itself, then its child manager's store
     * is searched recursively, and the first hit in map iteration order wins.
     */
    fun findByWho(who: String): HostedFragment? {
        for (holder in (second as HashMap<*, FragmentStateHolder?>).values) {
            if (holder != null) {
                val own = holder.fragment
                var found: HostedFragment? = own
                if (who != own.who) {
                    found = own.childManager.store.findByWho(who)
                }
                if (found != null) {
                    return found
                }
            }
        }
        return null
    }

    fun activeHolders(): ArrayList<FragmentStateHolder> {
        val list = ArrayList<FragmentStateHolder>()
        for (holder in (second as HashMap<*, FragmentStateHolder?>).values) {
            if (holder != null) {
                list.add(holder)
            }
        }
        return list
    }

    /**
     * Unlike activeHolders, this keeps a null for each inactive entry, so the list size always
     * equals the active map's size.
     */
    fun activeFragments(): ArrayList<HostedFragment?> {
        val list = ArrayList<HostedFragment?>()
        for (holder in (second as HashMap<*, FragmentStateHolder?>).values) {
            if (holder != null) {
                list.add(holder.fragment)
                continue
            }
            list.add(null)
        }
        return list
    }

    fun addedFragments(): List<*> {
        // An empty list returns the shared immutable EMPTY_LIST; otherwise callers get a copy
        // taken under the list's lock, so later adds do not affect it.
        if ((first as ArrayList<*>).isEmpty()) {
            return Collections.EMPTY_LIST
        }
        synchronized(first as ArrayList<*>) {
            return ArrayList(first as ArrayList<*>)
        }
    }

    fun libraryFile(context: Context): File {
        // On Android, mapLibraryName turns "flutter" into "libflutter.so". getDir places it in the
        // app-private directory named "app_lib", creating it if needed.
        val name = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), name)
    }

    fun log(format: String, vararg args: Any?) {
        // Formatting with Locale.US keeps digits and decimal separators independent of the device
        // locale.
        val message = String.format(Locale.US, format, *args)
        if ((fourth as LogSink?) != null) {
            FlutterJNI.log(message)
        }
    }

    fun makeActive(holder: FragmentStateHolder) {
        val fragment = holder.fragment
        val who = fragment.who
        val active = second as HashMap<String?, FragmentStateHolder?>
        // The first holder registered for a `who` wins; a later call with a different holder for
        // the same `who` is ignored.
        if (active[who] != null) {
            return
        }
        active[fragment.who] = holder
        if (FragmentHost.isLoggable(Log.VERBOSE)) {
            Log.v("FragmentManager", "Added fragment to active set $fragment")
        }
    }

    fun makeInactive(holder: FragmentStateHolder) {
        val fragment = holder.fragment
        // Retained fragments are also dropped from the retained set held in the fourth slot.
        if (fragment.retained) {
            (fourth as RetainedFragments).remove(fragment)
        }
        val active = second as HashMap<String?, FragmentStateHolder?>
        // The entry is cleared only if it is this exact holder (identity check). It is set to null
        // rather than removed, so the key stays and activeFragments reports a null for it.
        if (active[fragment.who] === holder && active.put(fragment.who, null) != null && FragmentHost.isLoggable(Log.VERBOSE)) {
            Log.v("FragmentManager", "Removed fragment from active set $fragment")
        }
    }

    // Runs initialize() at most once, guarded by the mutex in the first slot.
    suspend fun runOnce() {
        // Fast path without the lock once initialization has finished.
        if ((second as CompletableDeferred<Unit>).isCompleted) {
            return
        }
        (first as Mutex).withLock {
            // Re-checks inside the lock because another coroutine may have completed
            // initialization while this one waited.
            if ((second as CompletableDeferred<Unit>).isCompleted) {
                return
            }
            // If initialize throws, the deferred stays incomplete and withLock releases the mutex,
            // so a later call retries.
            initialize()
            (second as CompletableDeferred<Unit>).complete(Unit)
        }
    }

    fun sendMessage(message: Any?, reply: Reply?) {
        // With a null reply, no ReplyHandler is created and the message is sent without a way to
        // receive an answer.
        val buffer = (third as MessageCodec).encodeMessage(message)
        val replyHandler = if (reply == null) null else ReplyHandler(this, 0, reply)
        (second as BinaryMessenger).send(first as String, buffer, replyHandler)
    }

    fun setHandler(handler: MessageHandler?) {
        val name = first as String
        val messenger = second as BinaryMessenger
        val queue = fourth as TaskQueue?
        if (queue != null) {
            messenger.setQueuedMessageHandler(name, if (handler != null) MessageHandlerAdapter(this, 8, handler) else null, queue)
            return
        }
        messenger.setMessageHandler(name, if (handler != null) MessageHandlerAdapter(this, 8, handler) else null)
    }

    fun putSavedState(key: String, bundle: Bundle?): Bundle? {
        // A non-null bundle is stored and the previous one for that key returned; a null bundle
        // removes the key and returns what was removed.
        val savedState = third as HashMap<String, Bundle>
        if (bundle != null) {
            return savedState.put(key, bundle)
        }
        return savedState.remove(key)
    }

    override fun success(result: Serializable?) {
        // Stores the result in the third slot only; an error marker set earlier in the first slot
        // is not cleared.
        third = result
    }
}

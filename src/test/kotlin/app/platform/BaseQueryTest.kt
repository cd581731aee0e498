/*
 * Robolectric tests for BaseQuery, an abstract query class with many static helpers. A minimal
 * subclass checks how a query reads its parameters, describes itself and forwards results to its
 * delegate. The other tests call the static helpers directly: shared memory decoding, image
 * metadata, plugin registration, BLE advertising and GATT conversion, Bluetooth states, time
 * ranges, metadata round trips, proto requests, aggregation results, file copying, temporary font
 * files, theme attributes, uninterruptible futures and the shared codec. Most expectations are
 * traced from concrete numbers, such as 4000 by 3000 pixels, 90 seconds or 72500 grams.
 */
package app.platform

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseSettings
import android.content.Intent
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.TemperatureDelta
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Parcel
import android.os.ParcelUuid
import android.os.SharedMemory
import ble.AdapterStateMessage
import ble.AdvertiseDataMessage
import ble.AdvertiseModeMessage
import ble.AdvertiseSettingsMessage
import ble.ConnectionStateMessage
import ble.ManufacturerDataMessage
import ble.ServiceMessage
import ble.TxPowerLevelMessage
import concurrent.ListenerEntry
import concurrent.ResolvableBase
import concurrent.WaiterEntry
import embedding.EngineHandle
import futures.FutureBase
import futures.ListenerNode
import futures.WaiterNode
import health.AggregationMappings
import health.InstantRange
import health.LocalRange
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import launch.LaunchContext
import media.ImageMetadata
import model.DeviceInfo
import model.OriginInfo
import model.RecordMetadata
import operation.ResultSink
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import records.StepsRecord
import requests.AggregateQuery
import requests.DurationAggregateQuery
import requests.ReadQuery

@RunWith(RobolectricTestRunner::class)
class BaseQueryTest {
    /** The caller's query: parameters from a map, results handed to [delegate]. */
    private class SqlQuery(private val parameters: Map<String, Any?>, private val delegate: ResultSink) : BaseQuery(10) {
        /**
         * The type name starts toString, which gives "query SELECT ? [1]" for the parameters
         * below.
         */
        override val queryType = "query"
        /**
         * A missing key gives null, which hasNoResult treats as false.
         */
        override fun getParameter(key: String) = parameters[key]
        override fun getDelegate() = delegate
        /**
         * The remaining overrides return fixed values or do nothing, so the query has no merge,
         * intent or error behaviour of its own; findSession throws if it is ever called.
         */
        override fun findEntry(name: FutureBase): WaiterNode? = null
        override fun isTransactional() = false
        override fun buildIntent(args: LaunchContext, filter: Set<*>) = Intent()
        override fun resolveIntent(intent: Intent, attachedParameters: Int): Any? = null
        override fun findSession(id: FutureBase): ListenerNode = throw UnsupportedOperationException()
        override fun canMergeStates(id: FutureBase, old: ListenerNode, new: ListenerNode) = false
        override fun canMergeSlots(id: ResolvableBase, old: ListenerEntry, new: ListenerEntry) = false
        override fun canMergeValues(id: FutureBase, old: Any?, new: Any?) = false
        override fun applyStateChange(callback: WaiterNode, data: WaiterNode) {}
        override fun canMergeMaps(id: ResolvableBase, old: WaiterEntry, new: WaiterEntry) = false
        override fun canMergeEntries(id: ResolvableBase, old: Any?, new: Any?) = false
        override fun applyChange(callback: WaiterEntry, data: WaiterEntry) {}
        override fun canMergeCursors(id: FutureBase, old: WaiterNode, new: WaiterNode) = false
        override fun notifyDispatchError(err: WaiterNode, data: Thread) {}
        override fun notifyCallbackError(err: WaiterEntry, data: Thread) {}
    }

    /**
     * The Robolectric application, used for system services, resources and the cache directory.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun queryDescribesItselfAndPassesResultsToItsDelegate() {
        val received = ArrayList<Any>()
        // Collects every value and callback the query forwards, in the order they arrive.
        val delegate = object : ResultSink {
            override fun setValue(serializable: Serializable) {
                received.add(serializable)
            }

            override fun putArguments(callback: String, register: HashMap<*, *>) {
                received.add(callback to register)
            }
        }
        // The sql, arguments and noResult parameters drive toString, toSupportQuery and
        // hasNoResult.
        val query = SqlQuery(mapOf("sql" to "SELECT ?", "arguments" to listOf(1), "noResult" to true), delegate)
        assertEquals("query SELECT ? [1]", query.toString())
        assertTrue(query.hasNoResult())
        assertFalse(SqlQuery(emptyMap(), delegate).hasNoResult())
        // toSupportQuery copies the sql text and the argument list into an SqlStatement.
        val statement = query.toSupportQuery()
        assertEquals(listOf("SELECT ?", listOf(1)), listOf(statement.sql, statement.arguments))
        // setValue and putArguments pass straight through to the delegate, in call order.
        query.setValue("done")
        query.putArguments("cb", hashMapOf("a" to 1))
        assertEquals(listOf("done", "cb" to hashMapOf("a" to 1)), received)
        // A plain launch context with an empty filter set gives no immediate result.
        assertNull(query.findImmediateResult(object : LaunchContext {}, emptySet<Any>()))
    }

    @Test
    fun sharedMemoryBytesReachTheParser() {
        // Three bytes are written into three-byte shared memory, which is then written to a parcel
        // for the helper to map again.
        val memory = SharedMemory.create("bytes", 3)
        memory.mapReadWrite().put(byteArrayOf(4, 5, 6))
        val parcel = Parcel.obtain()
        memory.writeToParcel(parcel, 0)
        // Rewinds so that the helper reads the parcel from the start.
        parcel.setDataPosition(0)
        // The helper hands the mapped bytes to the lambda and returns whatever the lambda returns.
        assertEquals(listOf<Byte>(4, 5, 6), BaseQuery.decodeSharedMemory(parcel) { it.toList() })
    }

    @Test
    fun imageDimensionsSwapWhenRotatedAndStayWithoutAnImageTrack() {
        // Registers a fake HEIC image track with 90-degree rotation in the shadow extractor.
        val image = DataSource.toDataSource("image.heic")
        ShadowMediaExtractor.addTrack(image, MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, "image/vnd.android.heic")
            setInteger(MediaFormat.KEY_ROTATION, 90)
        }, ByteArray(1))
        val rotated = ImageMetadata(4000, 3000)
        BaseQuery.readImageDimensions(rotated, MediaExtractor().apply { setDataSource("image.heic") })
        // With 90 degrees the raw 4000 by 3000 size swaps to width 3000 and height 4000, and the
        // rotation is copied.
        assertEquals(listOf(3000, 4000, 90), listOf(rotated.width, rotated.height, rotated.rotationDegrees))

        // This source has only an audio track, so no image track is found.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("sound.m4a"), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(1))
        val sound = ImageMetadata(4000, 3000)
        BaseQuery.readImageDimensions(sound, MediaExtractor().apply { setDataSource("sound.m4a") })
        // With no image track the displayed width, height and rotation keep their default of 0.
        assertEquals(listOf(0, 0, 0), listOf(sound.width, sound.height, sound.rotationDegrees))
    }

    @Test
    fun generatedPluginsRegisterWithTheEngine() {
        val engine = EngineHandle()
        // Registration logs exactly one message, containing the engine, under
        // GeneratedPluginRegistrant, and nothing under GeneratedPluginsRegister.
        BaseQuery.registerGeneratedPlugins(engine)
        assertTrue(ShadowLog.getLogsForTag("GeneratedPluginRegistrant").single().msg.contains(engine.toString()))
        assertTrue(ShadowLog.getLogsForTag("GeneratedPluginsRegister").isEmpty())
    }

    @Test
    fun advertiseMessagesBuildDataAndSettings() {
        val service = "0000180d-0000-1000-8000-00805f9b34fb"
        val dataService = "0000180f-0000-1000-8000-00805f9b34fb"
        // Every field is copied: the service list, service data keyed by ParcelUuid, manufacturer
        // data keyed by its numeric id, and the two include flags.
        val data = BaseQuery.toAdvertiseData(
            AdvertiseDataMessage(true, false, listOf(service), mapOf(dataService to byteArrayOf(1)), listOf(ManufacturerDataMessage(76, byteArrayOf(2))))
        )
        assertEquals(listOf(ParcelUuid.fromString(service)), data.serviceUuids)
        assertArrayEquals(byteArrayOf(1), data.serviceData[ParcelUuid.fromString(dataService)])
        assertArrayEquals(byteArrayOf(2), data.manufacturerSpecificData[76])
        assertEquals(listOf(true, false), listOf(data.includeDeviceName, data.includeTxPowerLevel))

        // The enums map to AdvertiseSettings constants, and the timeout of 5000 and connectable
        // false carry over unchanged.
        val settings = BaseQuery.toAdvertiseSettings(AdvertiseSettingsMessage(AdvertiseModeMessage.LOW_LATENCY, false, 5000, TxPowerLevelMessage.ULTRA_LOW))
        assertEquals(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, settings.mode)
        assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW, settings.txPowerLevel)
        assertEquals(5000, settings.timeout)
        assertFalse(settings.isConnectable)

        // A service string that is not a UUID makes the conversion throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            BaseQuery.toAdvertiseData(AdvertiseDataMessage(null, null, listOf("not-a-uuid"), emptyMap(), emptyList()))
        }
    }

    @Test
    fun gattServiceBecomesAMessage() {
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // Only the read and notify bits are set, so the message must list exactly two property
        // codes.
        val characteristic = BluetoothGattCharacteristic(
            UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0
        )
        val descriptor = UUID.randomUUID()
        characteristic.addDescriptor(BluetoothGattDescriptor(descriptor, 0))
        service.addCharacteristic(characteristic)
        // Adds a secondary service inside the primary one, to check nesting and the primary flag.
        service.addService(BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_SECONDARY))

        val message = BaseQuery.toService(service)
        assertTrue(message.primary)
        assertFalse(message.includedServices.single().primary)
        val characteristicMessage = message.characteristics.single()
        assertEquals(characteristic.uuid.toString(), characteristicMessage.uuid)
        // The read and notify bits become codes 0 and 3, in that order.
        assertEquals(listOf(0L, 3L), characteristicMessage.properties)
        assertEquals(descriptor.toString(), characteristicMessage.descriptors.single().uuid)
    }

    @Test
    fun bluetoothStatesAndDevicesMap() {
        assertEquals(AdapterStateMessage.ON, BaseQuery.toAdapterState(BluetoothAdapter.STATE_ON))
        // An unmapped adapter state such as 99 falls back to UNKNOWN.
        assertEquals(AdapterStateMessage.UNKNOWN, BaseQuery.toAdapterState(99))
        assertEquals(ConnectionStateMessage.CONNECTED, BaseQuery.toConnectionState(BluetoothProfile.STATE_CONNECTED))
        // An unmapped connection state throws instead of falling back.
        assertThrows(IllegalArgumentException::class.java) { BaseQuery.toConnectionState(99) }
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Both device messages carry only the hardware address.
        assertEquals("00:11:22:33:44:55", BaseQuery.toDeviceModel(device).address)
        assertEquals("00:11:22:33:44:55", BaseQuery.toDeviceRef(device).address)
    }

    @Test
    fun instantRangesAreHalfOpenAndLocalRangesUseTheOffset() {
        val start = Instant.parse("2024-05-01T10:00:00Z")
        val end = Instant.parse("2024-05-01T11:00:00Z")
        val range = InstantRange(start, end)
        assertTrue(BaseQuery.isInstantInRange(start, range, null))
        // Instant ranges include the start and exclude the end.
        assertFalse(BaseQuery.isInstantInRange(end, range, null))
        assertFalse(BaseQuery.isInstantInRange(start.minusMillis(1), range, null))

        val local = LocalRange(LocalDateTime.parse("2024-05-01T10:00"), LocalDateTime.parse("2024-05-01T11:00"))
        // A local range is read at the given offset: 10:00 to 11:00 at +02:00 covers 08:00 to
        // 09:00 UTC, so 08:30Z is inside and 10:30Z is outside.
        val offset = ZoneOffset.ofHours(2)
        assertTrue(BaseQuery.isInstantInRange(Instant.parse("2024-05-01T08:30:00Z"), local, offset))
        assertFalse(BaseQuery.isInstantInRange(Instant.parse("2024-05-01T10:30:00Z"), local, offset))
    }

    @Test
    fun metadataSurvivesTheRoundTrip() {
        val metadata = RecordMetadata(
            2, "id-1", OriginInfo("com.example.scale"), Instant.ofEpochMilli(5000), "client-1", 3, DeviceInfo("Acme", 3, "S1")
        )
        // Converting to platform metadata and back must give an equal value, with and without a
        // device.
        assertEquals(metadata, BaseQuery.toMetadata(BaseQuery.toMetadata(metadata)))
        val noDevice = metadata.copy(device = null)
        assertEquals(noDevice, BaseQuery.toMetadata(BaseQuery.toMetadata(noDevice)))
        val unmapped = metadata.copy(device = DeviceInfo("Acme", 42, "S1"))
        // A device type with no entry in the mapping comes back as code 0.
        assertEquals(0, BaseQuery.toMetadata(BaseQuery.toMetadata(unmapped)).device!!.type)
        assertEquals("com.example.scale", BaseQuery.toDataOrigin(OriginInfo("com.example.scale")).packageName)
    }

    @Test
    fun protoRequestsCarryEveryField() {
        val origins = setOf(OriginInfo("a"), OriginInfo("b"))
        val instants = InstantRange(Instant.ofEpochMilli(1000), Instant.ofEpochMilli(2000))
        // The record class gives data type Steps, the instants become epoch milliseconds, and sort
        // order, page size and token copy over.
        val read = BaseQuery.toProtoRequest(ReadQuery(StepsRecord::class, instants, origins, true, 50, "page-2"))
        assertEquals("Steps", read.dataType!!.name)
        assertEquals(listOf(1000L, 2000L), listOf(read.timeSpec!!.startTimeEpochMs, read.timeSpec!!.endTimeEpochMs))
        assertEquals(listOf("a", "b"), read.dataOrigins.map { it.packageName })
        assertEquals(listOf(true, 50, "page-2"), listOf(read.ascending, read.pageSize, read.pageToken))
        // A null page token stays null in the proto.
        assertNull(BaseQuery.toProtoRequest(ReadQuery(StepsRecord::class, instants, origins, false, 50, null)).pageToken)

        val metrics = AggregationMappings.LONG_AGGREGATIONS
        val local = LocalRange(LocalDateTime.parse("2024-05-01T10:00"), LocalDateTime.parse("2024-05-01T11:00"))
        // 90 seconds becomes a slice of 90000 ms, and the local range keeps its ISO text.
        val sliced = BaseQuery.toProtoResponse(DurationAggregateQuery(metrics, local, Duration.ofSeconds(90), origins))
        assertEquals(90000L, sliced.sliceDurationMillis)
        assertEquals("2024-05-01T10:00", sliced.timeSpec!!.startLocalDateTime)
        assertEquals(listOf("STEPS_COUNT_TOTAL"), sliced.metricSpecs.map { it.metricKey })
        // A whole-range aggregate has no slice duration at all.
        val whole = BaseQuery.toProtoResponse(AggregateQuery(metrics, instants, origins))
        assertEquals(listOf("a", "b"), whole.dataOrigins.map { it.packageName })
        assertNull(whole.sliceDurationMillis)
    }

    @Test
    fun aggregationResultsSplitByKind() {
        val steps = AggregationMappings.LONG_AGGREGATIONS.single()
        val weight = AggregationMappings.KILOGRAMS_AGGREGATIONS.single()
        val distance = AggregationMappings.LENGTH_AGGREGATIONS.single()
        // Steps come back as a Long and weight as a Mass of 72500 g; distance has no value.
        val values = mapOf(steps.type to 1200L, weight.type to Mass.fromGrams(72500.0))
        val origin = DataOrigin.Builder().setPackageName("com.example").build()
        // The value lambda returns null for distance, which is left out of both maps, and the
        // duplicate origin collapses to one set entry.
        val result = BaseQuery.readAggregationResult(setOf(steps, weight, distance), { values[it] }, { listOf(origin, origin) })
        assertEquals(mapOf("STEPS_COUNT_TOTAL" to 1200L), result.longValues)
        // The Mass is reported in kilograms in doubleValues: 72500 / 1000 = 72.5.
        assertEquals(mapOf("WEIGHT_AVG" to 72.5), result.doubleValues)
        assertEquals(setOf(OriginInfo("com.example")), result.dataOrigins)

        val delta = AggregationMappings.TEMPERATURE_DELTA_AGGREGATIONS.single()
        assertThrows(IllegalArgumentException::class.java) {
            // A TemperatureDelta result is not one of the handled kinds, so reading it throws
            // IllegalArgumentException.
            BaseQuery.readAggregationResult(setOf(delta), { TemperatureDelta.fromCelsius(0.5) }, { emptyList<DataOrigin>() })
        }
    }

    @Test
    fun filesCopyFromResourcesAndStreams() {
        val target = File(context.cacheDir, "copy")
        // Copying a raw resource returns true and writes the same bytes as the resource.
        assertTrue(BaseQuery.copyRawResourceToFile(target, context.resources, android.R.raw.loaderror))
        assertArrayEquals(context.resources.openRawResource(android.R.raw.loaderror).readBytes(), target.readBytes())

        val failing = object : InputStream() {
            override fun read(): Int = throw IOException("broken")
        }
        // A stream that fails on read makes the copy return false instead of throwing.
        assertFalse(BaseQuery.copyStreamToFile(target, failing))
        // closeQuietly must absorb the IOException thrown by close.
        BaseQuery.closeQuietly(Closeable { throw IOException("broken") })
    }

    @Test
    fun tempFontFilesAreNewEachTime() {
        // Each call creates a new file that exists in the cache directory.
        val first = BaseQuery.createTempFontFile(context)!!
        val second = BaseQuery.createTempFontFile(context)!!
        assertEquals(context.cacheDir, first.parentFile)
        assertTrue(first.exists())
        assertNotEquals(first, second)
    }

    @Test
    fun themeAttributeOrFallback() {
        // A resolvable theme attribute gives the value asserted here, while an id the theme lacks
        // gives the fallback 7.
        assertEquals(android.R.attr.textColorPrimary, BaseQuery.resolveAttributeOrDefault(context, android.R.attr.textColorPrimary, 7))
        assertEquals(7, BaseQuery.resolveAttributeOrDefault(context, 0x7f010001, 7))
    }

    @Test
    fun uninterruptibleGetReturnsAndKeepsTheInterrupt() {
        val future = FutureTask { "done" }
        val caller = Thread.currentThread()
        // The helper thread waits until the caller is blocked in get, then runs the task.
        thread {
            while (caller.state != Thread.State.WAITING) Thread.yield()
            future.run()
        }
        // The caller is interrupted before it waits, yet it still gets the result.
        caller.interrupt()
        assertEquals("done", BaseQuery.getUninterruptibly(future))
        // The interrupt is restored after get returns; Thread.interrupted also clears it, so it
        // cannot leak into later tests.
        assertTrue(Thread.interrupted())
    }

    @Test
    fun sharedCodecCarriesServiceMessages() {
        val codec = BaseQuery.getSharedInstance()
        // Repeated calls return the very same codec instance.
        assertSame(codec, BaseQuery.getSharedInstance())
        val message = ServiceMessage(1, "uuid", true, emptyList(), emptyList())
        // A service message survives the encode and decode round trip equal to the original.
        assertEquals(message, codec.decodeMessage(codec.encodeMessage(message)))
    }
}

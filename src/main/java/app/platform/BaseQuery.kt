/*
 * Defines an abstract query base whose subclasses supply named parameters and a delegate sink,
 * plus a companion of stateless static helpers. The query side reads the "sql", "arguments" and
 * "noResult" parameters through getParameter for formatting, statement building and the no-result
 * check, and passes result delivery on to getDelegate. The helpers convert Bluetooth LE
 * advertising, GATT and state values into message objects and back. They also turn Health Connect
 * metadata, ranges and read or aggregate queries into platform or proto forms, and unpack
 * aggregation results into long and double maps. The rest cover image rotation, reflective plugin
 * registration, file and resource copying, temp font files and uninterruptible future waits.
 */
package app.platform

import aggregate.AggregationMetric
import aggregate.AggregationValues

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Device
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.Power
import android.health.connect.datatypes.units.Pressure
import android.health.connect.datatypes.units.TemperatureDelta
import android.health.connect.datatypes.units.Velocity
import android.health.connect.datatypes.units.Volume
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Parcel
import android.os.ParcelUuid
import android.os.Process
import android.os.SharedMemory
import android.os.StrictMode
import android.util.Log
import android.util.TypedValue

import androidx.health.platform.client.proto.AggregateDataRequest
import androidx.health.platform.client.proto.DataOrigin as ProtoDataOrigin
import androidx.health.platform.client.proto.ReadDataRangeRequest

import ble.AdapterStateMessage
import ble.AdvertiseDataMessage
import ble.AdvertiseModeMessage
import ble.AdvertiseSettingsMessage
import ble.BleHostApi
import ble.CharacteristicMessage
import ble.ConnectionStateMessage
import ble.DescriptorMessage
import ble.DeviceModelMessage
import ble.DeviceRefMessage
import ble.ServiceMessage
import ble.TxPowerLevelMessage

import codec.BleMessageCodec

import concurrent.ListenerEntry
import concurrent.ResolvableBase
import concurrent.WaiterEntry

import contract.ImmediateResult

import conversion.ProtoConversions

import datatypes.RecordTypes

import embedding.EngineHandle

import futures.BlockingFuture
import futures.FutureBase
import futures.ListenerNode
import futures.WaiterNode

import health.AggregationMappings
import health.InstantRange
import health.LocalRange
import health.TimeRange

import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

import launch.LaunchContext

import mappings.PlatformMappings

import media.ImageMetadata

import model.DeviceInfo
import model.OriginInfo
import model.RecordMetadata

import operation.ResultSink

import requests.AggregateQuery
import requests.DurationAggregateQuery
import requests.ReadQuery

import sdk.SdkLevels

import sql.SqlStatement

import units.EnergyUnit
import units.EnergyValue
import units.MassUnit
import units.MassValue

/**
 * kind decides how toString renders the query: only kind 10 prints the SQL text and arguments.
 * Subclasses must implement getParameter, because the open members below take all their data from
 * it.
 */
abstract class BaseQuery(@JvmField val kind: Int) : ResultSink {

    /**
     * A missing key should come back as null. hasNoResult then reads false, and toSupportQuery and
     * toString pass or print null for "sql" and "arguments".
     */
    abstract fun getParameter(key: String): Any?
    abstract fun findEntry(name: FutureBase): WaiterNode?
    abstract fun isTransactional(): Boolean
    /**
     * setValue and putArguments pass straight to this sink, so it must return a usable ResultSink
     * whenever either of them can be called.
     */
    abstract fun getDelegate(): ResultSink
    abstract fun buildIntent(args: LaunchContext, filter: Set<*>): Intent
    abstract fun resolveIntent(intent: Intent, attachedParameters: Int): Any?
    abstract fun findSession(id: FutureBase): ListenerNode
    abstract fun canMergeStates(id: FutureBase, old: ListenerNode, new: ListenerNode): Boolean
    abstract fun canMergeSlots(id: ResolvableBase, old: ListenerEntry, new: ListenerEntry): Boolean
    abstract fun canMergeValues(id: FutureBase, old: Any?, new: Any?): Boolean
    abstract fun applyStateChange(callback: WaiterNode, data: WaiterNode)
    abstract fun canMergeMaps(id: ResolvableBase, old: WaiterEntry, new: WaiterEntry): Boolean
    abstract fun canMergeEntries(id: ResolvableBase, old: Any?, new: Any?): Boolean
    abstract fun applyChange(callback: WaiterEntry, data: WaiterEntry)
    abstract fun canMergeCursors(id: FutureBase, old: WaiterNode, new: WaiterNode): Boolean
    abstract fun notifyDispatchError(err: WaiterNode, data: Thread)
    abstract fun notifyCallbackError(err: WaiterEntry, data: Thread)

    abstract val queryType: String

    /**
     * Only a Boolean true counts. A null, a missing key, the string "true" or any other value all
     * give false.
     */
    open fun hasNoResult(): Boolean = java.lang.Boolean.TRUE == getParameter("noResult")

    /**
     * Does nothing of its own; the delegate decides what storing the value means.
     */
    override fun setValue(serializable: Serializable) = getDelegate().setValue(serializable)

    /**
     * The callback name and map reach the delegate unchanged, with no copy or check here.
     */
    override fun putArguments(callback: String, register: HashMap<*, *>) = getDelegate().putArguments(callback, register)

    override fun toString(): String {
        return when (kind) {
            // For example, queryType "Q", sql "SELECT 1" and arguments [2] produce "Q SELECT 1
            // [2]". Missing values print as "null", and a non-String "sql" throws
            // ClassCastException here.
            10 -> "$queryType ${getParameter("sql") as String?} ${getParameter("arguments") as List<*>?}"
            else -> super.toString()
        }
    }

    /**
     * Uses the same two parameters as toString. Nulls are handed to SqlStatement as they are, so
     * any null handling belongs to SqlStatement.
     */
    open fun toSupportQuery(): SqlStatement =
        SqlStatement(
            getParameter("sql") as String?, getParameter("arguments") as List<*>?
        )

    /**
     * Defaults to no immediate result; a subclass overrides this when it can answer without a full
     * run.
     */
    open fun findImmediateResult(args: LaunchContext, filter: Set<*>): ImmediateResult? = null

    companion object {

        @JvmStatic
        fun decodeSharedMemory(source: Parcel, parser: (ByteArray) -> Any?): Any? {
            return SharedMemory.CREATOR.createFromParcel(source).use { sharedMemory ->
                val buffer = sharedMemory.mapReadOnly()
                // A freshly mapped buffer sits at position zero, so remaining() is the full
                // mapping size and the array matches it exactly.
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                parser(bytes)
            }
        }

        /**
         * Writes a given image's dimensions and rotation in [imageDimensions].
         */
        @JvmStatic
        fun readImageDimensions(
            imageDimensions: ImageMetadata, mediaExtractor: MediaExtractor
        ) {

            // Any exception from the extractor or the format reads is logged and swallowed, so
            // imageDimensions may be left fully or partly unchanged.
            try {
                // Iterate through tracks to find the image track
                for (i in 0 until mediaExtractor.trackCount) {
                    val format = mediaExtractor.getTrackFormat(i)
                    // A track without a MIME string is skipped rather than treated as a failure.
                    val mime = format.getString(MediaFormat.KEY_MIME) ?: continue

                    // Only the first track whose MIME starts with "image/" is used, because the
                    // break below ends the loop once it has been handled.
                    val isImageMime = mime.startsWith("image/")
                    if (isImageMime) {
                        // Rotation stays 0 when the format has no rotation key, and the raw
                        // dimensions are then copied through unchanged.
                        var rotation = 0
                        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                            rotation = format.getInteger(MediaFormat.KEY_ROTATION)
                        }

                        // rawWidth and rawHeight come from imageDimensions, not from the track
                        // format, so the caller must fill them in first. For example, raw
                        // 4000x3000 with rotation 90 gives width 3000 and height 4000, while 180
                        // keeps 4000x3000.
                        val w = if (rotation == 90 || rotation == 270) {
                            imageDimensions.rawHeight
                        } else {
                            imageDimensions.rawWidth
                        }

                        val h = if (rotation == 90 || rotation == 270) {
                            imageDimensions.rawWidth
                        } else {
                            imageDimensions.rawHeight
                        }

                        imageDimensions.width = w
                        imageDimensions.height = h
                        imageDimensions.rotationDegrees = rotation
                        break
                    }
                }
            } catch (e: Exception) {
                // The same HEIF message is logged whatever kind of image or error was involved.
                Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e)
            }
        }

        /**
         * Calls the generated plugin registrant's registerWith method with the
         * provided engine as its sole parameter, logging any failure.
         */
        @JvmStatic
        fun registerGeneratedPlugins(flutterEngine: EngineHandle) {
            // The method is found by reflection with an EngineHandle parameter. Invoking it with a
            // null receiver requires it to be static. A missing method, an access failure or an
            // exception thrown inside registerWith (wrapped by reflection) all end in the two log
            // lines below, and nothing is rethrown.
            try {
                val registrationMethod = GeneratedPluginRegistrant::class.java.getDeclaredMethod(
                    "registerWith", EngineHandle::class.java
                )
                registrationMethod.invoke(null, flutterEngine)
            } catch (e: Exception) {
                Log.e(
                    "GeneratedPluginsRegister",
                    "Tried to automatically register plugins with FlutterEngine ($flutterEngine) but could not find or invoke the GeneratedPluginRegistrant."
                )
                Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
            }
        }

        @JvmStatic
        fun toAdvertiseData(data: AdvertiseDataMessage): AdvertiseData {
            val builder = AdvertiseData.Builder()


            data.localName?.let { builder.setIncludeDeviceName(it) }

            data.txPowerLevel?.let { builder.setIncludeTxPowerLevel(it) }

            for (service in data.containsServices) {
                // ParcelUuid.fromString throws IllegalArgumentException for a malformed UUID
                // string, which aborts the whole conversion.
                builder.addServiceUuid(ParcelUuid.fromString(service))
            }

            for ((key, value) in data.containsServiceData) {
                builder.addServiceData(ParcelUuid.fromString(key), value)
            }

            for (manufacturer in data.containsManufacturerData) {
                // The Long id is narrowed with toInt, which keeps only its low 32 bits.
                builder.addManufacturerData(manufacturer.id.toInt(), manufacturer.data)
            }

            return builder.build()
        }


        @JvmStatic
        fun toAdvertiseSettings(settings: AdvertiseSettingsMessage): AdvertiseSettings {
            val builder = AdvertiseSettings.Builder()


            settings.advertiseMode?.let {
                builder.setAdvertiseMode(
                    when (it) {
                        AdvertiseModeMessage.LOW_POWER -> AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
                        AdvertiseModeMessage.BALANCED -> AdvertiseSettings.ADVERTISE_MODE_BALANCED
                        AdvertiseModeMessage.LOW_LATENCY -> AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                    }
                )
            }
            settings.connectable?.let { builder.setConnectable(it) }
            // The timeout Long is narrowed to Int milliseconds. The platform builder throws
            // IllegalArgumentException for values outside its allowed range.
            settings.timeout?.let { builder.setTimeout(it.toInt()) }
            settings.txPowerLevel?.let {
                builder.setTxPowerLevel(
                    when (it) {
                        TxPowerLevelMessage.ULTRA_LOW -> AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW
                        TxPowerLevelMessage.LOW -> AdvertiseSettings.ADVERTISE_TX_POWER_LOW
                        TxPowerLevelMessage.MEDIUM -> AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                        TxPowerLevelMessage.HIGH -> AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
                    }
                )
            }

            return builder.build()
        }

        @JvmStatic
        fun toCharacteristic(characteristic: BluetoothGattCharacteristic): CharacteristicMessage {
            val id = characteristic.hashCode().toLong()
            val uuid = characteristic.uuid.toString()

            // Property codes are added in ascending order and any other flag bits are dropped. For
            // example, READ|NOTIFY becomes [0, 3], and WRITE|WRITE_NO_RESPONSE becomes [1, 2].
            val property = mutableListOf<Long>()
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                property.add(0)
            }
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                property.add(1)
            }
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                property.add(2)
            }
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                property.add(3)
            }
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                property.add(4)
            }

            // Each descriptor keeps only its hashCode-based id and UUID string; its value and
            // permissions are not carried over.
            val descriptor = characteristic.descriptors.map {
                DescriptorMessage(it.hashCode().toLong(), it.uuid.toString())
            }

            return CharacteristicMessage(
                id,
                uuid,
                property,
                descriptor
            )
        }

        @JvmStatic
        fun toService(service: BluetoothGattService): ServiceMessage {
            val id = service.hashCode().toLong()
            val uuid = service.uuid.toString()
            // primary is true only for SERVICE_TYPE_PRIMARY; every other type counts as secondary.
            val primary = service.type == BluetoothGattService.SERVICE_TYPE_PRIMARY

            val includedServices = service.includedServices.map { toService(it) }
            val characteristics = service.characteristics.map { toCharacteristic(it) }

            return ServiceMessage(
                id,
                uuid,
                primary,
                includedServices,
                characteristics
            )
        }

        @JvmStatic
        fun toAdapterState(state: Int): AdapterStateMessage {
            return when (state) {
                BluetoothAdapter.STATE_OFF -> AdapterStateMessage.OFF
                BluetoothAdapter.STATE_TURNING_ON -> AdapterStateMessage.TURNING_ON
                BluetoothAdapter.STATE_ON -> AdapterStateMessage.ON
                BluetoothAdapter.STATE_TURNING_OFF -> AdapterStateMessage.TURNING_OFF
                else -> AdapterStateMessage.UNKNOWN
            }
        }

        @JvmStatic
        fun toDeviceModel(device: BluetoothDevice) = DeviceModelMessage(
            device.address
        )

        @JvmStatic
        fun toConnectionState(state: Int): ConnectionStateMessage = when (state) {
            BluetoothProfile.STATE_DISCONNECTED -> ConnectionStateMessage.DISCONNECTED
            BluetoothProfile.STATE_CONNECTING -> ConnectionStateMessage.CONNECTING
            BluetoothProfile.STATE_CONNECTED -> ConnectionStateMessage.CONNECTED
            BluetoothProfile.STATE_DISCONNECTING -> ConnectionStateMessage.DISCONNECTING
            else -> throw IllegalArgumentException()
        }

        @JvmStatic
        fun toInstant2(localDateTime: LocalDateTime, zoneOffset: ZoneOffset?): Instant {
            return localDateTime.atZone(zoneOffset ?: ZoneId.systemDefault()).toInstant()
        }

        @JvmStatic
        fun isInstantInRange(
            time: Instant, range: TimeRange, zoneOffset: ZoneOffset?
        ): Boolean {
            return when (range) {
                is InstantRange -> {
                    !time.isBefore(range.startTime) && time.isBefore(
                        range.endTime
                    )
                }

                is LocalRange -> {
                    !time.isBefore(toInstant2(range.startTime, zoneOffset)) && time.isBefore(
                        toInstant2(range.endTime, zoneOffset)
                    )
                }
            }
        }

        @JvmStatic
        fun toDeviceRef(device: BluetoothDevice) = DeviceRefMessage(
            device.address
        )

        @JvmStatic
        fun toMetadata(metadata: RecordMetadata): Metadata = Metadata.Builder().apply {
            metadata.device?.let { device ->
                val deviceBuilder = Device.Builder()
                    .apply { device.manufacturer?.let { setManufacturer(it) } }
                    .apply { device.model?.let { setModel(it) } }
                setDevice(
                    try {
                        deviceBuilder.setType(
                            PlatformMappings.DEVICE_TYPE_TO_PLATFORM[device.type] ?: 0
                        ).build()
                    } catch (_: IllegalArgumentException) {
                        deviceBuilder.setType(
                            PlatformMappings.DEVICE_TYPE_TO_PLATFORM[0] ?: 0
                        ).build()
                    }
                )
            }
            setClientRecordId(metadata.clientRecordId)
            setClientRecordVersion(metadata.clientRecordVersion)

            setDataOrigin(toDataOrigin(metadata.dataOrigin))
            setLastModifiedTime(metadata.lastModifiedTime)

            setId(metadata.id)

            // A recording method missing from the mapping is written as 0.
            setRecordingMethod(
                PlatformMappings.RECORDING_METHOD_TO_PLATFORM[metadata.recordingMethod] ?: 0
            )
        }.build()

        @JvmStatic
        fun toDataOrigin(origin: OriginInfo): DataOrigin =
            DataOrigin.Builder().setPackageName(origin.packageName).build()

        @JvmStatic
        fun toMetadata(metadata: Metadata): RecordMetadata {
            return RecordMetadata(
                PlatformMappings.RECORDING_METHOD_FROM_PLATFORM[metadata.recordingMethod] ?: 0,
                metadata.id,
                OriginInfo(metadata.dataOrigin.packageName),
                metadata.lastModifiedTime,
                metadata.clientRecordId,
                metadata.clientRecordVersion,
                metadata.device.let {
                    // A device equal to a default-built Device is treated as no device, so the
                    // result has a null DeviceInfo. A real device with only default fields
                    // therefore reads back as absent.
                    if (it == Device.Builder().build()) {
                        null
                    } else {
                        DeviceInfo(
                            it.manufacturer,
                            PlatformMappings.DEVICE_TYPE_FROM_PLATFORM[it.type] ?: 0,
                            it.model
                        )
                    }
                }
            )
        }

        // Each proto setter below is preceded by copyOnWrite(), which copies the builder's message before
        // it is written.

        @JvmStatic
        fun toProtoResponse(request: DurationAggregateQuery): AggregateDataRequest {
            val builder = AggregateDataRequest.newBuilder()
            val timeSpec = QueryMappers.toTimeSpec(request.timeRange)
            builder.copyOnWrite()
            AggregateDataRequest.setTimeSpec(builder.instance, timeSpec)
            val dataOrigins = toProtoOrigins(request.dataOrigins)
            builder.copyOnWrite()
            AggregateDataRequest.setDataOrigins(builder.instance, dataOrigins)
            val metrics = request.metrics.map { metric ->
                ProtoConversions.metricToProto(
                    metric
                )
            }
            builder.copyOnWrite()
            AggregateDataRequest.setMetricSpecs(builder.instance, metrics)
            // Duration.toMillis drops any sub-millisecond part and throws ArithmeticException if
            // the value overflows a long.
            val sliceMillis = request.sliceDuration.toMillis()
            builder.copyOnWrite()
            AggregateDataRequest.setSliceDurationMillis(builder.instance, sliceMillis)
            return builder.build()
        }

        @JvmStatic
        fun toProtoResponse(request: AggregateQuery): AggregateDataRequest {
            val builder = AggregateDataRequest.newBuilder()
            val timeSpec = QueryMappers.toTimeSpec(request.timeRange)
            builder.copyOnWrite()
            AggregateDataRequest.setTimeSpec(builder.instance, timeSpec)
            val dataOrigins = toProtoOrigins(request.dataOrigins)
            builder.copyOnWrite()
            AggregateDataRequest.setDataOrigins(builder.instance, dataOrigins)
            val metrics = request.metrics.map { metric ->
                ProtoConversions.metricToProto(
                    metric
                )
            }
            builder.copyOnWrite()
            AggregateDataRequest.setMetricSpecs(builder.instance, metrics)
            return builder.build()
        }

        @JvmStatic
        fun toProtoOrigins(dataOrigin: Set<OriginInfo>): ArrayList<ProtoDataOrigin> {
            val dataOriginsList = ArrayList<ProtoDataOrigin>(dataOrigin.size)
            dataOrigin.forEach {
                val originBuilder = ProtoDataOrigin.newBuilder()
                val packageName = it.packageName
                originBuilder.copyOnWrite()
                ProtoDataOrigin.setPackageName(originBuilder.instance, packageName)
                dataOriginsList.add(originBuilder.build())
            }
            return dataOriginsList
        }

        @JvmStatic
        fun toProtoRequest(request: ReadQuery): ReadDataRangeRequest {
            val builder = ReadDataRangeRequest.newBuilder()
            val dataType = RecordTypes.toDataTypeProto(request.recordType)
            builder.copyOnWrite()
            ReadDataRangeRequest.setDataType(builder.instance, dataType)
            val timeSpec = QueryMappers.toTimeSpec(request.timeRange)
            builder.copyOnWrite()
            ReadDataRangeRequest.setTimeSpec(builder.instance, timeSpec)
            // Builds the proto origins inline in the same way as toProtoOrigins, but as a mapped
            // List rather than an ArrayList.
            val dataOrigins = request.dataOrigins.map { origin ->
                val originBuilder = ProtoDataOrigin.newBuilder()
                val packageName = origin.packageName
                originBuilder.copyOnWrite()
                ProtoDataOrigin.setPackageName(originBuilder.instance, packageName)
                originBuilder.build()
            }
            builder.copyOnWrite()
            ReadDataRangeRequest.setDataOrigins(builder.instance, dataOrigins)
            builder.copyOnWrite()
            ReadDataRangeRequest.setAscending(builder.instance, request.ascending)
            builder.copyOnWrite()
            ReadDataRangeRequest.setPageSize(builder.instance, request.pageSize)
            request.pageToken?.let {
                builder.copyOnWrite()
                ReadDataRangeRequest.setPageToken(builder.instance, it)
            }
            return builder.build()
        }

        @JvmStatic
        fun readAggregationResult(
            requestedKeys: Set<AggregationMetric<*>>, responseData: (Any?) -> Any?,
            aggregateDataOriginMapProto: (Any?) -> Any?
        ): AggregationValues {

            // A metric with no value in the response is absent from aggregateMap, so it appears in
            // neither result map.
            val aggregateMap = buildMap<AggregationMetric<*>, Any> {
                requestedKeys.forEach { key ->
                    val value = responseData(QueryMappers.toAggregationType(key))
                    if (value != null) {
                        put(key, value)
                    }
                }
            }

            // Long aggregate result
            val longAggregateMap = buildMap<String, Long> {
                for ((key, value) in aggregateMap) {
                    if (key in AggregationMappings.LONG_AGGREGATIONS || key in AggregationMappings.OTHER_LONG_AGGREGATIONS) {
                        // The cast throws ClassCastException if the response holds a type other
                        // than Long for this metric.
                        put(key.metricKey(), value as Long)
                    }
                }
            }

            // Double aggregate result
            val doubleAggregateMap = buildMap<String, Double> {
                // This when has no else branch, so keys outside every group listed below are
                // skipped without error. Each branch casts the value to the unit type its group
                // expects.
                for ((key, value) in aggregateMap) {
                    when (key) {
                        in AggregationMappings.DOUBLE_AGGREGATIONS -> put(key.metricKey(), value as Double)

                        in AggregationMappings.ENERGY_AGGREGATIONS -> put(
                            key.metricKey(),
                            EnergyValue((value as Energy).inCalories, EnergyUnit.CALORIES).amount()
                        )

                        in AggregationMappings.GRAMS_AGGREGATIONS -> put(key.metricKey(), (value as Mass).inGrams)

                        in AggregationMappings.LENGTH_AGGREGATIONS -> put(key.metricKey(), (value as Length).inMeters)

                        in AggregationMappings.KILOGRAMS_AGGREGATIONS -> put(
                            key.metricKey(),
                            MassValue.grams((value as Mass).inGrams).inUnit(MassUnit.KILOGRAMS)
                        )

                        in AggregationMappings.PRESSURE_AGGREGATIONS -> put(
                            key.metricKey(), (value as Pressure).inMillimetersOfMercury
                        )

                        in AggregationMappings.POWER_AGGREGATIONS -> put(key.metricKey(), (value as Power).inWatts)

                        in AggregationMappings.TEMPERATURE_DELTA_AGGREGATIONS -> {
                            // require throws IllegalArgumentException when the extension version
                            // is below 13. That fails the whole call, even though other metrics
                            // were already gathered.
                            require(SdkLevels.extensionVersion() >= 13)
                            put(key.metricKey(), (value as TemperatureDelta).inCelsius)
                        }

                        in AggregationMappings.VELOCITY_AGGREGATIONS -> put(
                            key.metricKey(), (value as Velocity).inMetersPerSecond
                        )

                        in AggregationMappings.VOLUME_AGGREGATIONS -> put(key.metricKey(), (value as Volume).inLiters)
                    }
                }
            }

            // Collect the data origins reported for each requested metric
            val aggregatedDataOriginsList = HashSet<OriginInfo>()
            // Origins are gathered for every requested key, including keys whose value was null.
            // The callback must return an Iterable for each one, because a null result fails the
            // cast. The HashSet removes duplicate OriginInfo entries.
            for (requestedKey in requestedKeys) {
                val origins =
                    aggregateDataOriginMapProto(
                        QueryMappers.toAggregationType(requestedKey)
                    ) as Iterable<DataOrigin>
                aggregatedDataOriginsList.addAll(
                    origins.map { OriginInfo(it.packageName) }
                )
            }

            return AggregationValues(
                longAggregateMap, doubleAggregateMap, aggregatedDataOriginsList
            )
        }

        /**
         * Safely call close on a [Closeable], suppressing any IOExceptions.
         */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // A null argument is a no-op. Only IOException is swallowed; a RuntimeException from
            // close still propagates.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                    // ignore
                }
            }
        }

        /**
         * Copies a raw resource file out to a specified file.
         *
         * @param targetFile the output file
         * @param resources  the resources to read the file from
         * @param id         the resources id of the file to copy
         * @return true if we copied the file
         */
        @JvmStatic
        fun copyRawResourceToFile(
            targetFile: File, resources: Resources, id: Int
        ): Boolean {
            // Resources.NotFoundException from openRawResource is not caught and reaches the
            // caller. The stream is closed in finally on every path.
            var `is`: InputStream? = null
            try {
                `is` = resources.openRawResource(id)
                return copyStreamToFile(targetFile, `is`)
            } finally {
                closeQuietly(`is`)
            }
        }

        /**
         * Copies a file input stream out to a specified file.
         *
         * @param targetFile the output file
         * @param is         the input stream to copy
         * @return true if we copied the file
         */
        @JvmStatic
        fun copyStreamToFile(targetFile: File, `is`: InputStream): Boolean {
            // The input stream is not closed here, so the caller owns it. The target file is
            // truncated, not appended to. An IOException mid-copy can leave a partial file behind
            // while the method returns false.
            var os: FileOutputStream? = null
            // Disk writes are allowed on this thread only for the copy. The finally block restores
            // the previous policy whether the copy succeeds or fails.
            val prevPolicy = StrictMode.allowThreadDiskWrites()
            try {
                os = FileOutputStream(targetFile, /* append= */false)
                val buffer = ByteArray(1024)
                var readLen: Int
                // Copies in chunks of up to 1024 bytes, writing exactly the number of bytes read
                // until read returns -1.
                while (`is`.read(buffer).also { readLen = it } != -1) {
                    os.write(buffer, 0, readLen)
                }

                return true
            } catch (e: IOException) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
                return false
            } finally {
                closeQuietly(os)
                StrictMode.setThreadPolicy(prevPolicy)
            }
        }

        /**
         * Resolves an attribute from the Context's theme. Will return the id if it is explicitly set or
         * the fallback id if it isn't.
         */
        @JvmStatic
        fun resolveAttributeOrDefault(context: Context, id: Int, fallbackId: Int): Int {
            val value = TypedValue()
            // resolveRefs set to true follows attribute references through to the final resource,
            // so resourceId is 0 only when no resource resolves.
            context.theme.resolveAttribute(id, value, true /* resolveRefs */)

            // The attribute id itself is returned when it resolves, not the resolved resource id.
            return if (value.resourceId != 0) id else fallbackId
        }

        @JvmStatic
        fun createTempFontFile(context: Context): File? {
            // Returns null when there is no cache directory, as well as when all 100 names below
            // are taken.
            val cacheDir = context.cacheDir ?: return null
            // For pid 1234 and tid 5678, the first name tried is ".font1234-5678-0". Including the
            // thread id keeps threads in one process from competing for the same names.
            val prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-"
            val maxAttempts = 100
            for (attempt in 0 until maxAttempts) {
                val file = File(cacheDir, prefix + attempt)
                try {
                    // createNewFile returns false if the file already exists, so an existing name
                    // moves on to the next attempt. An IOException does the same. The caller owns
                    // the returned file and must delete it.
                    val isNewFile = file.createNewFile()
                    if (isNewFile) {
                        return file
                    }
                } catch (e: IOException) {
                    // Do nothing new file creation failed.
                }
            }
            return null
        }

        @JvmStatic
        fun <V> getUninterruptibly(future: BlockingFuture<V>): V {
            // An interrupt during get is remembered and get is retried. The finally block restores
            // the thread's interrupt flag so callers can still see it. Exceptions other than
            // InterruptedException propagate at once.
            var interrupted = false

            try {
                while (true) {
                    try {
                        return future.get()
                    } catch (e: InterruptedException) {
                        interrupted = true
                    }
                }
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt()
                }
            }
        }

        @JvmStatic
        fun getSharedInstance(): BleMessageCodec<*> = BleHostApi.codec.value

    }

}

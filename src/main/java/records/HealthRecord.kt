/*
 * Defines record kinds as subclasses of one abstract base. Only the workout record carries fields.
 * The others are empty, so their class alone names the kind, as with StepsRecord::class in a read
 * query.
 */
package records

import java.time.Instant
import model.RecordMetadata

/**
 * Subclass names matter, because the data type proto strips the Record suffix from the simple
 * class name.
 */
abstract class HealthRecord

/**
 * An exercise session; [exerciseType] is a platform ExerciseSessionType code.
 */
class WorkoutRecord(
    @JvmField val exerciseType: Int,
    @JvmField val startTime: Instant,
    @JvmField val endTime: Instant,
    @JvmField val metadata: RecordMetadata
) : HealthRecord()

class ActiveEnergyBurnedRecord : HealthRecord()

class ActivityIntensityRecord : HealthRecord()

class BasalEnergyBurnedRecord : HealthRecord()

class BloodGlucoseRecord : HealthRecord()

class BloodOxygenRecord : HealthRecord()

/**
 * The bridge tests expect this kind to produce both a systolic and a diastolic type name.
 */
class BloodPressureRecord : HealthRecord()

class BodyFatRecord : HealthRecord()

class BodyTemperatureRecord : HealthRecord()

class BodyWaterMassRecord : HealthRecord()

class DistanceRecord : HealthRecord()

class FlightsClimbedRecord : HealthRecord()

class HeartRateRecord : HealthRecord()

class HeartRateVariabilityRecord : HealthRecord()

class HeightRecord : HealthRecord()

class LeanBodyMassRecord : HealthRecord()

class MenstruationFlowRecord : HealthRecord()

class NutritionRecord : HealthRecord()

class RespiratoryRateRecord : HealthRecord()

class RestingHeartRateRecord : HealthRecord()

class SkinTemperatureRecord : HealthRecord()

class SleepSessionRecord : HealthRecord()

class SpeedRecord : HealthRecord()

class StepsRecord : HealthRecord()

class TotalCaloriesBurnedRecord : HealthRecord()

class WaterRecord : HealthRecord()

class WeightRecord : HealthRecord()

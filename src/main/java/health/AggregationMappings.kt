/*
 * Each set here holds one metric, and each metric pairs a string key with the platform
 * AggregationType it reads. Every key is spelled the same as its platform constant, so the key in
 * a result matches the constant that produced it.
 */
package health

import aggregate.AggregationMetric
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.BloodPressureRecord
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.FloorsClimbedRecord
import android.health.connect.datatypes.HydrationRecord
import android.health.connect.datatypes.NutritionRecord
import android.health.connect.datatypes.PowerRecord
import android.health.connect.datatypes.SkinTemperatureRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.SpeedRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord

/**
 * The metrics of each result kind, by how their platform value is read.
 */
object AggregationMappings {
    /**
     * Yields a plain Long.
     */
    @JvmField
    val LONG_AGGREGATIONS = setOf(AggregationMetric("STEPS_COUNT_TOTAL", StepsRecord.STEPS_COUNT_TOTAL))

    /**
     * Also yields a Long, but is kept in its own set apart from plain counts.
     */
    @JvmField
    val OTHER_LONG_AGGREGATIONS = setOf(AggregationMetric("SLEEP_DURATION_TOTAL", SleepSessionRecord.SLEEP_DURATION_TOTAL))

    /**
     * Yields a Double directly, with no unit object.
     */
    @JvmField
    val DOUBLE_AGGREGATIONS = setOf(AggregationMetric("FLOORS_CLIMBED_TOTAL", FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL))

    /**
     * Yields a platform Energy object, not a bare number.
     */
    @JvmField
    val ENERGY_AGGREGATIONS = setOf(AggregationMetric("ACTIVE_CALORIES_TOTAL", ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL))

    /**
     * Yields a Mass total, grouped apart from the averaged weight below.
     */
    @JvmField
    val GRAMS_AGGREGATIONS = setOf(AggregationMetric("PROTEIN_TOTAL", NutritionRecord.PROTEIN_TOTAL))

    /**
     * Yields a platform Length object.
     */
    @JvmField
    val LENGTH_AGGREGATIONS = setOf(AggregationMetric("DISTANCE_TOTAL", DistanceRecord.DISTANCE_TOTAL))

    /**
     * Yields a Mass that the aggregation result reports as a kilogram Double, so 72500 g reads as
     * 72.5.
     */
    @JvmField
    val KILOGRAMS_AGGREGATIONS = setOf(AggregationMetric("WEIGHT_AVG", WeightRecord.WEIGHT_AVG))

    /**
     * Yields a platform Pressure object.
     */
    @JvmField
    val PRESSURE_AGGREGATIONS = setOf(AggregationMetric("SYSTOLIC_AVG", BloodPressureRecord.SYSTOLIC_AVG))

    /**
     * Yields a platform Power object.
     */
    @JvmField
    val POWER_AGGREGATIONS = setOf(AggregationMetric("POWER_AVG", PowerRecord.POWER_AVG))

    /**
     * Yields a platform TemperatureDelta object.
     */
    @JvmField
    val TEMPERATURE_DELTA_AGGREGATIONS = setOf(AggregationMetric("SKIN_TEMPERATURE_DELTA_AVG", SkinTemperatureRecord.SKIN_TEMPERATURE_DELTA_AVG))

    /**
     * Yields a platform Velocity object.
     */
    @JvmField
    val VELOCITY_AGGREGATIONS = setOf(AggregationMetric("SPEED_AVG", SpeedRecord.SPEED_AVG))

    /**
     * Yields a platform Volume object.
     */
    @JvmField
    val VOLUME_AGGREGATIONS = setOf(AggregationMetric("VOLUME_TOTAL", HydrationRecord.VOLUME_TOTAL))
}

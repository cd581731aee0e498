package workout

import android.health.connect.datatypes.ExerciseSessionType

object WorkoutTypes {
    /**
     * Reflection over public constants; a code not found here becomes OTHER in workoutToMap.
     */
    private const val PREFIX = "EXERCISE_SESSION_TYPE_"

    /**
     * Exercise type code to its platform name without the prefix, e.g. RUNNING.
     */
    @JvmField
    val names: Map<Int, String> = ExerciseSessionType::class.java.fields
        .filter { it.name.startsWith(PREFIX) }
        .associate { it.getInt(null) to it.name.removePrefix(PREFIX) }
}

/*
 * Stores a mass in grams and divides by the unit's gram size to convert it, so 72500 g gives 72.5
 * kilograms.
 */
package units

enum class MassUnit(@JvmField val grams: Double) {
    KILOGRAMS(1000.0)
}

class MassValue private constructor(private val grams: Double) {
    fun inUnit(unit: MassUnit): Double = grams / unit.grams

    companion object {
        @JvmStatic
        fun grams(grams: Double): MassValue = MassValue(grams)
    }
}

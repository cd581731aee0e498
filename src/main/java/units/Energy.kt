package units

enum class EnergyUnit {
    CALORIES
}

/**
 * The amount is not converted, so always read it together with unit.
 */
class EnergyValue(private val amount: Double, @JvmField val unit: EnergyUnit) {
    /**
     * The amount in [unit].
     */
    fun amount(): Double = amount
}

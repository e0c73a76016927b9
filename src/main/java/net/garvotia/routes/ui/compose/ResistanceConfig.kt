/*
 * Turns a drag offset into a damped displacement that follows a quarter sine wave and is capped at
 * basis divided by the factor for that side. Value-based equals and hashCode let Compose treat two
 * equal configs as unchanged.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.runtime.Stable
import kotlin.math.PI
import kotlin.math.sin
import kotlin.ranges.coerceIn

@Stable
class ResistanceConfig(
    val basis: Float,
    val factorAtMin: Float = 10f,
    val factorAtMax: Float = 10f
) {

    /**
     * For example, with basis 100, factor 10 and offset 50, the ratio is 0.5 and sin(π/4) ≈ 0.707,
     * giving about 7.07. Offsets beyond ±100 clamp to ±10.
     */
    fun computeResistance(offset: Float): Float {
        // Negative offsets use factorAtMin, while zero and positive offsets use factorAtMax.
        val resistanceFactor = if (offset < 0) factorAtMin else factorAtMax

        return if (resistanceFactor == 0f) {
            0f
        } else {
            val offsetRatio = (offset / basis).coerceIn(-1f, 1f)
            (basis / resistanceFactor) * sin(offsetRatio * PI.toFloat() / 2f)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResistanceConfig) return false

        if (basis != other.basis) return false
        if (factorAtMin != other.factorAtMin) return false
        if (factorAtMax != other.factorAtMax) return false

        return true
    }

    override fun hashCode(): Int {
        var result = basis.hashCode()
        result = 31 * result + factorAtMin.hashCode()
        result = 31 * result + factorAtMax.hashCode()

        return result
    }

    override fun toString(): String {
        return "ResistanceConfig(basis=$basis, factorAtMin=$factorAtMin, factorAtMax=$factorAtMax)"
    }

}

package net.garvotia.routes.ui.compose

/**
 * Progress of a swipe gesture going from [from] to [to]; [fraction] tells how far it got.
 */
class SwipeProgress<T>(
    val from: T,
    val to: T,
    val fraction: Float
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SwipeProgress<*>) return false

        if (from != other.from) return false
        if (to != other.to) return false
        // Fractions are compared with Float ==, so 0.0f and -0.0f count as equal while NaN never
        // equals itself, even within the same object's fields.
        return fraction == other.fraction
    }

    override fun hashCode(): Int {
        var result = from?.hashCode() ?: 0
        result = 31 * result + (to?.hashCode() ?: 0)
        // Float.hashCode separates 0.0f and -0.0f, so two progresses equal by equals can hash
        // differently.
        result = 31 * result + fraction.hashCode()
        return result
    }

    override fun toString(): String {
        return "SwipeProgress(from=$from, to=$to, fraction=$fraction)"
    }
}

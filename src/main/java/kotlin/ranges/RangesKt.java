/*
 * Static range and clamping helpers, each forwarding unchanged to RangesKt___RangesKt or
 * RangesKt__RangesKt; the four numeric overloads of each coerce function differ only in type, so
 * Java's overload resolution on the argument types picks which one runs.
 */
package kotlin.ranges;

public final class RangesKt extends RangesKt___RangesKt {
    /**
     * Returns the larger of the value and the minimum, e.g. coerceAtLeast(-2.0, 0.0) gives 0.0.
     */
    public static double coerceAtLeast(double $this$coerceAtLeast, double minimumValue) {
        return RangesKt___RangesKt.coerceAtLeast($this$coerceAtLeast, minimumValue);
    }

    public static float coerceAtLeast(float $this$coerceAtLeast, float minimumValue) {
        return RangesKt___RangesKt.coerceAtLeast($this$coerceAtLeast, minimumValue);
    }

    public static int coerceAtLeast(int $this$coerceAtLeast, int minimumValue) {
        return RangesKt___RangesKt.coerceAtLeast($this$coerceAtLeast, minimumValue);
    }

    public static long coerceAtLeast(long $this$coerceAtLeast, long minimumValue) {
        return RangesKt___RangesKt.coerceAtLeast($this$coerceAtLeast, minimumValue);
    }

    /**
     * Returns the smaller of the value and the maximum, e.g. coerceAtMost(7.5, 5.0) gives 5.0.
     */
    public static double coerceAtMost(double $this$coerceAtMost, double maximumValue) {
        return RangesKt___RangesKt.coerceAtMost($this$coerceAtMost, maximumValue);
    }

    public static float coerceAtMost(float $this$coerceAtMost, float maximumValue) {
        return RangesKt___RangesKt.coerceAtMost($this$coerceAtMost, maximumValue);
    }

    public static int coerceAtMost(int $this$coerceAtMost, int maximumValue) {
        return RangesKt___RangesKt.coerceAtMost($this$coerceAtMost, maximumValue);
    }

    public static long coerceAtMost(long $this$coerceAtMost, long maximumValue) {
        return RangesKt___RangesKt.coerceAtMost($this$coerceAtMost, maximumValue);
    }

    /**
     * Clamps into the closed range; e.g. 15 with bounds 0 and 10 gives 10, and a minimum above the
     * maximum throws IllegalArgumentException.
     */
    public static double coerceIn(double $this$coerceIn, double minimumValue, double maximumValue) {
        return RangesKt___RangesKt.coerceIn($this$coerceIn, minimumValue, maximumValue);
    }

    public static float coerceIn(float $this$coerceIn, float minimumValue, float maximumValue) {
        return RangesKt___RangesKt.coerceIn($this$coerceIn, minimumValue, maximumValue);
    }

    public static int coerceIn(int $this$coerceIn, int minimumValue, int maximumValue) {
        return RangesKt___RangesKt.coerceIn($this$coerceIn, minimumValue, maximumValue);
    }

    public static long coerceIn(long $this$coerceIn, long minimumValue, long maximumValue) {
        return RangesKt___RangesKt.coerceIn($this$coerceIn, minimumValue, maximumValue);
    }

    /**
     * Descending progression including both ends: downTo(5, 2) yields 5, 4, 3, 2.
     */
    public static IntProgression downTo(int $this$downTo, int to) {
        return RangesKt___RangesKt.downTo($this$downTo, to);
    }

    public static ClosedFloatingPointRange<Float> rangeTo(float $this$rangeTo, float that) {
        return RangesKt__RangesKt.rangeTo($this$rangeTo, that);
    }

    public static IntProgression reversed(IntProgression $this$reversed) {
        return RangesKt___RangesKt.reversed($this$reversed);
    }

    /**
     * The step must be positive, else IllegalArgumentException; stepping 1..10 by 3 yields 1, 4,
     * 7, 10.
     */
    public static IntProgression step(IntProgression $this$step, int step) {
        return RangesKt___RangesKt.step($this$step, step);
    }

    /**
     * Excludes the upper bound: until(0, 3) covers 0, 1, 2, and until(0, 0) is empty.
     */
    public static IntRange until(int $this$until, int to) {
        return RangesKt___RangesKt.until($this$until, to);
    }
}

/*
 * Static comparison helpers that only forward to ComparisonsKt__ComparisonsKt or
 * ComparisonsKt___ComparisonsJvmKt, keeping no state of their own.
 */
package kotlin.comparisons;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;

public final class ComparisonsKt extends ComparisonsKt___ComparisonsKt {
    /**
     * Null sorts before any non-null value, so compareValues(null, 3) is negative.
     */
    public static <T extends Comparable<? super T>> int compareValues(T a, T b) {
        return ComparisonsKt__ComparisonsKt.compareValues(a, b);
    }

    /**
     * Selectors run in the order given and the first non-zero comparison decides the result.
     */
    public static <T> int compareValuesBy(T a, T b, Function1<? super T, ? extends Comparable<?>>... selectors) {
        return ComparisonsKt__ComparisonsKt.compareValuesBy(a, b, selectors);
    }

    /**
     * The varargs may be empty, in which case the first argument is returned.
     */
    public static float maxOf(float a, float... other) {
        return ComparisonsKt___ComparisonsJvmKt.maxOf(a, other);
    }

    public static int maxOf(int a, int... other) {
        return ComparisonsKt___ComparisonsJvmKt.maxOf(a, other);
    }

    public static float minOf(float a, float... other) {
        return ComparisonsKt___ComparisonsJvmKt.minOf(a, other);
    }

    public static <T extends Comparable<? super T>> Comparator<T> naturalOrder() {
        return ComparisonsKt__ComparisonsKt.naturalOrder();
    }

    public static <T extends Comparable<? super T>> Comparator<T> reverseOrder() {
        return ComparisonsKt__ComparisonsKt.reverseOrder();
    }
}

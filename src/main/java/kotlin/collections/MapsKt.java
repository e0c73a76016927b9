/*
 * Static entry points for map helpers that hold no logic or state of their own. Each method
 * forwards its arguments unchanged to the matching function in MapsKt__MapsKt or MapsKt__MapsJVMKt
 * and returns that result, while extending MapsKt___MapsKt exposes the inherited helpers under
 * this same class name.
 */
package kotlin.collections;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import kotlin.Pair;

public final class MapsKt extends MapsKt___MapsKt {
    public static <K, V> Map<K, V> build(Map<K, V> builder) {
        return MapsKt__MapsJVMKt.build(builder);
    }

    public static <K, V> Map<K, V> createMapBuilder() {
        return MapsKt__MapsJVMKt.createMapBuilder();
    }

    public static <K, V> Map<K, V> emptyMap() {
        return MapsKt__MapsKt.emptyMap();
    }

    /**
     * Unlike a plain get, this throws NoSuchElementException when the key is absent instead of
     * returning null.
     */
    public static <K, V> V getValue(Map<? extends K, ? extends V> $this$getValue, K k) {
        return MapsKt__MapsKt.getValue($this$getValue, k);
    }

    public static <K, V> HashMap<K, V> hashMapOf(Pair<? extends K, ? extends V>... pairs) {
        return MapsKt__MapsKt.hashMapOf(pairs);
    }

    /**
     * Turns an expected entry count into an initial capacity for a hash-based map built to hold
     * that many entries.
     */
    public static int mapCapacity(int expectedSize) {
        return MapsKt__MapsJVMKt.mapCapacity(expectedSize);
    }

    public static <K, V> Map<K, V> mapOf(Pair<? extends K, ? extends V> pair) {
        return MapsKt__MapsJVMKt.mapOf(pair);
    }

    public static <K, V> Map<K, V> mapOf(Pair<? extends K, ? extends V>... pairs) {
        return MapsKt__MapsKt.mapOf(pairs);
    }

    public static <K, V> Map<K, V> mutableMapOf(Pair<? extends K, ? extends V>... pairs) {
        return MapsKt__MapsKt.mutableMapOf(pairs);
    }

    /**
     * Entries of the second map replace those of the first on duplicate keys, e.g. {a=1} plus
     * {a=2} gives {a=2}.
     */
    public static <K, V> Map<K, V> plus(Map<? extends K, ? extends V> $this$plus, Map<? extends K, ? extends V> map) {
        return MapsKt__MapsKt.plus($this$plus, map);
    }

    public static <K, V> Map<K, V> plus(Map<? extends K, ? extends V> $this$plus, Pair<? extends K, ? extends V> pair) {
        return MapsKt__MapsKt.plus($this$plus, pair);
    }

    public static <K, V> Map<K, V> toMap(Iterable<? extends Pair<? extends K, ? extends V>> $this$toMap) {
        return MapsKt__MapsKt.toMap($this$toMap);
    }

    public static <K, V> Map<K, V> toMap(Map<? extends K, ? extends V> $this$toMap) {
        return MapsKt__MapsKt.toMap($this$toMap);
    }

    public static <K, V> Map<K, V> toMutableMap(Map<? extends K, ? extends V> $this$toMutableMap) {
        return MapsKt__MapsKt.toMutableMap($this$toMutableMap);
    }

    /**
     * Keys are ordered by their natural ordering, so they must be mutually comparable.
     */
    public static <K, V> SortedMap<K, V> toSortedMap(Map<K, ? extends V> $this$toSortedMap) {
        return MapsKt__MapsJVMKt.toSortedMap($this$toSortedMap);
    }
}

package com.dalrira.android.feature;

import java.util.Arrays;

/**
 * A small map kept as a sorted array of key hashes with the keys and values beside them, in the
 * manner of ArrayMap. Lookups binary-search the hash, then scan the entries sharing it.
 */
public class QkArrayMap<K, V> {
    /**
     * Capacity starts at 4 and doubles when full. Nothing here ever shrinks it.
     */
    private int[] mHashes = new int[4];
    private Object[] mKeys = new Object[4];
    private Object[] mValues = new Object[4];
    private int mSize;

    private int indexOf(Object key) {
        // A null key hashes to 0 and shares that run with keys whose hashCode is 0.
        final int hash = key == null ? 0 : key.hashCode();
        // put relies on a negative result being ~insertion point.
        int index = ContainerHelpers.binarySearch(mHashes, mSize, hash);
        if (index < 0) {
            return index;
        }
        // The search may land anywhere in a run of equal hashes, so the run is scanned both up and
        // down from there.
        for (int i = index; i < mSize && mHashes[i] == hash; i++) {
            if (key == null ? mKeys[i] == null : key.equals(mKeys[i])) return i;
        }
        for (int i = index - 1; i >= 0 && mHashes[i] == hash; i--) {
            if (key == null ? mKeys[i] == null : key.equals(mKeys[i])) return i;
        }
        // No equal key exists; ~index inserts at the found position, which keeps mHashes sorted.
        return ~index;
    }

    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        final int index = indexOf(key);
        // Null both when the key is missing and when it maps to null; containsKey tells the two
        // apart.
        return index >= 0 ? (V) mValues[index] : null;
    }

    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        int index = indexOf(key);
        if (index >= 0) {
            V old = (V) mValues[index];
            mValues[index] = value;
            return old;
        }
        index = ~index;
        if (mSize == mHashes.length) {
            // For example, capacity goes 4 → 8 → 16.
            final int n = mSize * 2;
            mHashes = Arrays.copyOf(mHashes, n);
            mKeys = Arrays.copyOf(mKeys, n);
            mValues = Arrays.copyOf(mValues, n);
        }
        // Shifts the tail right by one; the count is 0 when appending at the end.
        System.arraycopy(mHashes, index, mHashes, index + 1, mSize - index);
        System.arraycopy(mKeys, index, mKeys, index + 1, mSize - index);
        System.arraycopy(mValues, index, mValues, index + 1, mSize - index);
        mHashes[index] = key == null ? 0 : key.hashCode();
        mKeys[index] = key;
        mValues[index] = value;
        mSize++;
        return null;
    }
}

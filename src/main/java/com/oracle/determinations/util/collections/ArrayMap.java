/*
 * Implements a Map as one flat Object array that holds key and value pairs side by side, plus a
 * count of pairs in use. Lookups scan the pairs linearly with equals, and a null key or value gets
 * its own comparison. put appends new pairs at the end, so entries keep insertion order, and
 * removal shifts later pairs down to close the gap. The key, value and entry views, their
 * iterators and the entries they return hold no copies: they read and write the owning map's array
 * and count directly and remove through removeAt, so a change made through one is seen by all.
 */
package com.oracle.determinations.util.collections;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map that is backed by an array of keys and values.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class ArrayMap<K, V>
        extends AbstractMap<K, V>
        implements Serializable {

    // The key of pair i sits at index 2*i and its value at 2*i+1; slots from 2*m_Size onward are
    // not in use, and half the array length is the capacity in pairs.
    private Object[] m_Table;

    // Counts pairs, not slots, so 2*m_Size array slots are live.
    private int m_Size;

    private static final long serialVersionUID = 1958524145339051193L;

    /** The default capacity of the map. */
    public static final int DEFAULT_CAPACITY = 5;

    /**
     * Create a new map.
     */
    public ArrayMap() {
        // DEFAULT_CAPACITY counts pairs, so the array gets 10 slots, room for 5 entries before put
        // has to grow it.
        m_Table = new Object[ DEFAULT_CAPACITY * 2 ];
        m_Size = 0;
    }

    /**
     * Create a new map.
     *
     * @param initCapacity The initial capacity of the map.
     */
    public ArrayMap(int initCapacity) {
        if (initCapacity < 0) {
            throw new IllegalArgumentException ("Initial capacity cannot be negative");
        }
        // A capacity of 0 gives an empty array; the first put then grows it to 2 slots, as traced
        // in put.
        m_Table = new Object[ initCapacity * 2 ];
        m_Size = 0;
    }

    /**
     * Create a new map.
     *
     * @param map The map upon which this map should be initialized.
     */
    public ArrayMap(Map map) {
        // The array is sized from map.size() and filled in the source's iteration order without
        // equality checks, because the source map already holds distinct keys.
        m_Table = new Object[ map.size() * 2 ];

        int i = 0;
        Iterator iEntry;

        for (iEntry=map.entrySet().iterator(); iEntry.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iEntry.next();

            m_Table[ (i * 2) ] = entry.getKey();
            m_Table[ (i * 2) + 1 ] = entry.getValue();

            i++;
        }

        // m_Size comes from the number of entries actually copied.
        m_Size = i;
    }

    //
    // Map implementation:
    //

    /**
     * Remove all elements from the map.
     */
    public void clear() {
        if (m_Size > 0) {
            // Only the 2*m_Size used slots are nulled, which releases the references to keys and
            // values; the capacity is kept, and slots past them are not touched.
            for (int i=0; i < m_Size; i++) {
                m_Table[ (i * 2) ] = null;
                m_Table[ (i * 2) + 1 ] = null;
            }
            m_Size = 0;
        }
    }

    /**
     * Does this map <em>contain</em> an entry whose key is the given
     * key?
     *
     * @param key The key.
     *
     * @return Whether or not a {@link Map.Entry} with the given key is
     *         present in the map.
     */
    public boolean containsKey(Object key) {
        // A null key cannot call equals, so it gets its own scan that compares the stored keys
        // with ==; the other key and value lookups in this class use the same two-branch scan.
        if (key == null) {
            for (int i=0; i < m_Size; i++) {
                if (m_Table[ (i * 2) ] == null) {
                    return (true);
                }
            }
        }
        else {
            for (int i=0; i < m_Size; i++) {
                if (key.equals(m_Table[ (i * 2) ])) {
                    return (true);
                }
            }
        }

        return (false);
    }

    /**
     * Does this map <em>contain</em> an entry whose value is the given
     * value?
     *
     * @param value The value.
     *
     * @return Whether or not a {@link Map.Entry} with the given value
     *         is present in the map.
     */
    public boolean containsValue(Object value) {
        // Scans only the odd slots, where values sit; unlike keys, several pairs can hold equal
        // values, and the first one found ends the scan.
        if (value == null) {
            for (int i=0; i < m_Size; i++) {
                if (m_Table[ (i * 2) + 1 ] == null) {
                    return (true);
                }
            }
        }
        else {
            for (int i=0; i < m_Size; i++) {
                if (value.equals(m_Table[ (i * 2) + 1 ])) {
                    return (true);
                }
            }
        }

        return (false);
    }

    /**
     * Return a <code>List</code> of <code>Map.Entry</code> objects,
     * each of which contains a reference to a <code>key</code> and its
     * associated <code>value</code>.
     *
     * @return A <code>List</code> of <code>Map.Entry</code> objects
     *         backed by this map.
     */

    public List entryList() {
        // The view is live: each entry it yields reads and writes this map's array by position,
        // and removals through it shrink the map.
        return (new ArrayEntryList(this));
    }

    /**
     * Return a <code>Set</code> of <code>Map.Entry</code> objects, each of
     * which contains a reference to a <code>key</code> and its associated
     * <code>value</code>.
     *
     * @return A <code>Set</code> of <code>Map.Entry</code> objects backed
     *         by this map.
     */

    public Set entrySet() {
        // The same view type as entryList is returned, since ArrayEntryList implements both List
        // and Set.
        return (new ArrayEntryList(this));
    }

    /**
     * Return the value associated with the given key.
     *
     * @param key The key.
     *
     * @return The associated value. Returns <code>null</code> if the given
     *         key is not present in the map.
     */

    public V get(Object key) {
        // A null result means either that the key is absent or that it maps to null; containsKey
        // tells the two apart.
        if (key == null) {
            for (int i=0; i < m_Size; i++) {
                if (m_Table[ (i * 2) ] == null) {
                    return (V) (m_Table[ (i * 2) + 1 ]);
                }
            }
        }
        else {
            for (int i=0; i < m_Size; i++) {
                if (key.equals(m_Table[ (i * 2) ])) {
                    return (V) (m_Table[ (i * 2) + 1 ]);
                }
            }
        }

        return (null);
    }

    /**
     * Does this map contain any entries?
     *
     * @return Whether or not this map contains any entries.
     */

    public boolean isEmpty() {
        return (m_Size == 0);
    }

    /**
     * Put the given value in the map under the given key.
     *
     * @param key   The entry's key.
     * @param value The entry's value.
     *
     * @return The previous value for the given key. If the given key is not
     *         present in the map, returns <code>null</code>.
     */

    public V put(K key, V value) {
        // An existing key keeps its position and only its value slot is overwritten, so replacing
        // a value changes neither iteration order nor size.
        if (key == null) {
            for (int i=0; i < m_Size; i++) {
                if (m_Table[ (i * 2) ] == null) {
                    Object oldValue;

                    oldValue = m_Table[ (i * 2) + 1 ];
                    m_Table[ (i * 2) + 1 ] = value;

                    return (V) (oldValue);
                }
            }
        }
        else {
            for (int i=0; i < m_Size; i++) {
                if (key.equals(m_Table[ (i * 2) ])) {
                    Object oldValue;

                    oldValue = m_Table[ (i * 2) + 1 ];
                    m_Table[ (i * 2) + 1 ] = value;

                    return (V) (oldValue);
                }
            }
        }

        // Growth happens only when every slot is in use; the new capacity is about one and a half
        // times the pair count, plus one.
        if (m_Table.length <= (m_Size * 2)) {
            int newLength;
            Object[] newTable;

            // Example: 5 pairs in a 10-slot array give ((int) 7.5 + 1) * 2 = 16 slots, room for 8
            // pairs; 0 pairs in an empty array give (0 + 1) * 2 = 2 slots.
            newLength = (((int) (m_Size * 1.5)) + 1) * 2;

            newTable = new Object[ newLength ];
            // Only the used slots are copied; the rest of the new array starts out null.
            System.arraycopy(m_Table, 0, newTable, 0, (m_Size * 2));

            m_Table = newTable;
        }

        // New pairs always go after the last used pair, which is what keeps insertion order.
        m_Table[ (m_Size * 2) ] = key;
        m_Table[ (m_Size * 2) + 1 ] = value;
        m_Size++;

        return (null);
    }

    /**
     * Remove and return the element in the map with the given key.
     *
     * @param key The key.
     *
     * @return The element removed from the map. Will return
     *         <code>null</code> if no element with the given key is
     *         in the map.
     */

    public V remove(Object key) {
        // Finds the pair's position first, then removes it the same way removeAt does; the result
        // is null both when the key is absent and when it mapped to null.
        int found;
        Object value;

        found = -1;
        value = null;

        if (key == null) {
            for (int i=0; i < m_Size; i++) {
                if (m_Table[ (i * 2) ] == null) {
                    found = i;
                    break;
                }
            }
        }
        else {
            for (int i=0; i < m_Size; i++) {
                if (key.equals(m_Table[ (i * 2) ])) {
                    found = i;
                    break;
                }
            }
        }

        if (found >= 0) {
            value = m_Table[ (found * 2) + 1 ];

            // Later pairs shift down one position, two slots each, so the pairs stay contiguous
            // and in order; removing the last pair needs no copy. Example: with 4 pairs, removing
            // pair 1 copies slots 4 to 7 onto slots 2 to 5.
            if (found < (m_Size - 1)) {
                System.arraycopy(m_Table, (found + 1) * 2, m_Table, found * 2,
                        (m_Size - found - 1) * 2);
            }

            m_Size--;
            // After the shift the old last pair appears twice, so its old slots are nulled to drop
            // the stale references.
            m_Table[ (m_Size * 2) ] = null;
            m_Table[ (m_Size * 2) + 1 ] = null;
        }

        return (V) (value);
    }

    /**
     * Remove the entry at the given index and return its value.
     *
     * @param index The index of the entry to be removed.
     *
     * @return The value of the removed entry.
     *
     * @throws IndexOutOfBoundsException If the index is not within the map.
     */

    protected Object removeAt(int index) {
        Object value;

        value = null;

        // The views and iterators remove by position through this method, and the check here
        // rejects both negative indexes and indexes at or past m_Size.
        if ((index < 0) || (index >= m_Size)) {
            throw new IndexOutOfBoundsException();
        }

        // The value is read before the shift overwrites its slot.
        value = m_Table[ (index * 2) + 1 ];

        if (index < (m_Size - 1)) {
            System.arraycopy(m_Table, (index + 1) * 2, m_Table, index * 2,
                    (m_Size - index - 1) * 2);
        }

        m_Size--;
        m_Table[ (m_Size * 2) ] = null;
        m_Table[ (m_Size * 2) + 1 ] = null;

        return (value);
    }

    // A live key view, offered both as a List with positional access in insertion order and,
    // through keySet, as a Set.
    public List keyList() {
        return (new ArrayKeyList(this));
    }

    public Set keySet() {
        return (new ArrayKeyList(this));
    }

    /**
     * Return the size of the map.
     *
     * @return The number of entries in the map.
     */
    public int size() {
        return (m_Size);
    }

    /**
     * Trim the size of the map's internal structures as much as possible.
     */
    public void trimToSize() {
        // Shrinks the array to exactly 2*m_Size slots. Example: 3 pairs in a 10-slot array leave 6
        // slots; an empty map gets a zero-length array, which the next put grows to 2 slots.
        if (m_Table.length > (m_Size * 2)) {
            Object[] newTable;

            newTable = new Object[ (m_Size * 2) ];

            if (m_Size > 0) {
                System.arraycopy(m_Table, 0, newTable, 0, (m_Size * 2));
            }

            m_Table = newTable;
        }
    }

    // Values can repeat, so this view is offered only as a List and a Collection.
    public List valueList() {
        return (new ArrayValueList(this));
    }

    public Collection values() {
        return (new ArrayValueList(this));
    }

    // Key view over the owning map: reads go straight to the even slots, removals go through
    // removeAt, and adding is refused because a key alone has no value to store.
    private static final class ArrayKeyList
            extends AbstractList
            implements List, Set {

        /**
         * Both List and Set give a default spliterator, so one must be chosen here.
         */
        @Override
        public java.util.Spliterator spliterator() {
            return java.util.Spliterators.spliterator(this, java.util.Spliterator.ORDERED | java.util.Spliterator.DISTINCT);
        }


        /**
         * Every method reads this map's array and count; the view keeps no state of its own.
         */
        private final ArrayMap m_ArrayMap;

        protected ArrayKeyList(ArrayMap arrayMap) {
            m_ArrayMap = arrayMap;
        }

        public boolean add(Object o) {
            throw new UnsupportedOperationException();
        }

        public void add(int index, Object element) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(Collection c) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(int index, Collection c) {
            throw new UnsupportedOperationException();
        }

        public void clear() {
            m_ArrayMap.clear();
        }

        public boolean contains(Object key) {
            if (key == null) {
                for (int i=0; i < m_ArrayMap.m_Size; i++) {
                    if (m_ArrayMap.m_Table[ (i * 2) ] == null) {
                        return (true);
                    }
                }
            }
            else {
                for (int i=0; i < m_ArrayMap.m_Size; i++) {
                    if (key.equals(m_ArrayMap.m_Table[ (i * 2) ])) {
                        return (true);
                    }
                }
            }

            return (false);
        }

        public boolean containsAll(Collection coll) {
            Iterator iColl;

            for (iColl=coll.iterator(); iColl.hasNext(); ) {
                if (!contains(iColl.next())) {
                    return (false);
                }
            }

            return (true);
        }

        public Object get(int index) {
            if (index < m_ArrayMap.m_Size) {
                // Position i maps to slot 2*i, so index 2 returns the key in slot 4.
                return (m_ArrayMap.m_Table[ (index * 2) ]);
            }
            else {
                throw new IndexOutOfBoundsException();
            }
        }

        public int indexOf(Object key) {
            if (key == null) {
                for (int i=0; i < m_ArrayMap.m_Size; i++) {
                    if (m_ArrayMap.m_Table[ (i * 2) ] == null) {
                        return (i);
                    }
                }
            }
            else {
                for (int i=0; i < m_ArrayMap.m_Size; i++) {
                    if (key.equals(m_ArrayMap.m_Table[ (i * 2) ])) {
                        return (i);
                    }
                }
            }

            return (-1);
        }

        public boolean isEmpty() {
            return (m_ArrayMap.isEmpty());
        }

        public Iterator iterator() {
            return (new ArrayKeyIterator(m_ArrayMap));
        }

        public int lastIndexOf(Object key) {
            // put never stores an equal key twice, so the first match is also the last.
            return (indexOf(key));
        }

        public ListIterator listIterator() {
            throw new UnsupportedOperationException();
        }

        public ListIterator listIterator(int index) {
            throw new UnsupportedOperationException();
        }

        public Object remove(int index) {
            Object key;

            if ((index >= 0) && (index < m_ArrayMap.m_Size)) {
                // The key is read before removeAt runs, because removeAt returns the value and its
                // shift overwrites the key's slot.
                key = m_ArrayMap.m_Table[ (index * 2) ];
                m_ArrayMap.removeAt(index);
                return (key);
            }

            throw new IndexOutOfBoundsException();
        }

        public boolean remove(Object o) {
            int index;

            index = indexOf(o);
            if (index >= 0) {
                m_ArrayMap.removeAt(index);
            }

            return (index >= 0);
        }

        public boolean removeAll(Collection coll) {
            Iterator iColl;
            boolean changed;

            changed = false;

            for (iColl=coll.iterator(); iColl.hasNext(); ) {
                // remove is placed before || so that it runs for every element; with the operands
                // swapped, short-circuiting would stop all removals after the first success.
                changed = remove(iColl.next()) || changed;
            }

            return (changed);
        }

        public boolean retainAll(Collection coll) {
            boolean modified;

            modified = false;

            // The scan runs from the last pair back, so the shift done by removeAt moves only
            // pairs already checked and none is skipped.
            for (int i=m_ArrayMap.m_Size - 1; i >= 0; i--) {
                if (!coll.contains(m_ArrayMap.m_Table[ (i * 2) ])) {
                    m_ArrayMap.removeAt(i);
                    modified = true;
                }
            }

            return (modified);
        }

        public Object set(int index, Object element) {
            throw new UnsupportedOperationException();
        }

        public int size() {
            return (m_ArrayMap.size());
        }

        public List subList(int fromIndex, int toIndex) {
            throw new UnsupportedOperationException();
        }

        public Object[] toArray(Object[] a) {
            throw new UnsupportedOperationException();
        }

    }

    // Walks the keys of the live map by position.
    private static final class ArrayKeyIterator
            implements Iterator {

        private final ArrayMap m_ArrayMap;
        /**
         * Position of the next pair to return; after next it is one past the pair just returned.
         */
        private int m_Index;

        protected ArrayKeyIterator(ArrayMap arrayMap) {
            m_ArrayMap = arrayMap;
            m_Index = 0;
        }

        public boolean hasNext() {
            // Compares against the current size, so pairs removed or added during iteration change
            // how far it goes.
            return (m_Index < m_ArrayMap.size());
        }

        public Object next() {
            Object value;

            if (m_Index < m_ArrayMap.m_Size) {
                value = m_ArrayMap.m_Table[ (m_Index * 2) ];
                m_Index++;
                return (value);
            }
            else {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            // remove steps the index back onto the pair just returned and deletes that pair; the
            // following pair shifts into that position, so next returns it. Example: after next
            // returns pair 2, m_Index is 3; remove makes it 2 and deletes pair 2, and the old pair
            // 3 is returned next.
            if (m_Index > 0) {
                m_Index--;
                m_ArrayMap.removeAt(m_Index);
            }
            else {
                throw new IllegalStateException();
            }
        }

    }

    // Value view over the owning map, reading the odd slots; values may repeat, so this is a List
    // only, and removing a value removes its whole pair.
    private static final class ArrayValueList
            extends AbstractList
            implements List {

        private final ArrayMap m_ArrayMap;

        protected ArrayValueList(ArrayMap arrayMap) {
            m_ArrayMap = arrayMap;
        }

        public boolean add(Object o) {
            throw new UnsupportedOperationException();
        }

        public void add(int index, Object element) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(Collection c) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(int index, Collection c) {
            throw new UnsupportedOperationException();
        }

        public void clear() {
            m_ArrayMap.clear();
        }

        public boolean contains(Object value) {
            if (value == null) {
                for (int i=0; i < m_ArrayMap.m_Size; i++) {
                    if (m_ArrayMap.m_Table[ (i * 2) + 1 ] == null) {
                        return (true);
                    }
                }
            }
            else {
                for (int i=0; i < m_ArrayMap.m_Size; i++) {
                    if (value.equals(m_ArrayMap.m_Table[ (i * 2) + 1 ])) {
                        return (true);
                    }
                }
            }

            return (false);
        }

        public boolean containsAll(Collection coll) {
            Iterator iColl;

            for (iColl=coll.iterator(); iColl.hasNext(); ) {
                if (!contains(iColl.next())) {
                    return (false);
                }
            }

            return (true);
        }

        public Object get(int index) {
            if (index < m_ArrayMap.m_Size) {
                return (m_ArrayMap.m_Table[ (index * 2) + 1 ]);
            }
            else {
                throw new IndexOutOfBoundsException();
            }
        }

        public int indexOf(Object value) {
            if (value == null) {
                for (int i=0; i < m_ArrayMap.m_Size; i++) {
                    if (m_ArrayMap.m_Table[ (i * 2) + 1 ] == null) {
                        return (i);
                    }
                }
            }
            else {
                for (int i=0; i < m_ArrayMap.m_Size; i++) {
                    if (value.equals(m_ArrayMap.m_Table[ (i * 2) + 1 ])) {
                        return (i);
                    }
                }
            }

            return (-1);
        }

        public boolean isEmpty() {
            return (m_ArrayMap.isEmpty());
        }

        public Iterator iterator() {
            return (new ArrayValueIterator(m_ArrayMap));
        }

        /**
         * Values can repeat, unlike keys, so this scans from the last pair back to find the
         * highest matching position.
         */
        public int lastIndexOf(Object value) {
            if (value == null) {
                for (int i=m_ArrayMap.m_Size - 1; i >= 0; i--) {
                    if (m_ArrayMap.m_Table[ (i * 2) + 1 ] == null) {
                        return (i);
                    }
                }
            }
            else {
                for (int i=m_ArrayMap.m_Size - 1; i >= 0; i--) {
                    if (value.equals(m_ArrayMap.m_Table[ (i * 2) + 1 ])) {
                        return (i);
                    }
                }
            }

            return (-1);
        }

        public ListIterator listIterator() {
            throw new UnsupportedOperationException();
        }

        public ListIterator listIterator(int index) {
            throw new UnsupportedOperationException();
        }

        public Object remove(int index) {
            // removeAt does the range check and also returns the removed value.
            return (m_ArrayMap.removeAt(index));
        }

        public boolean remove(Object o) {
            int index;

            // Removes only the first pair whose value matches, and its key goes with it.
            index = indexOf(o);
            if (index >= 0) {
                m_ArrayMap.removeAt(index);
            }

            return (index >= 0);
        }

        public boolean removeAll(Collection coll) {
            Iterator iColl;
            boolean changed;

            changed = false;

            for (iColl=coll.iterator(); iColl.hasNext(); ) {
                changed = remove(iColl.next()) || changed;
            }

            return (changed);
        }

        public boolean retainAll(Collection coll) {
            boolean modified;

            modified = false;

            // Runs backward for the same reason as in the key view: removals shift only pairs
            // already visited.
            for (int i=m_ArrayMap.m_Size - 1; i >= 0; i--) {
                if (!coll.contains(m_ArrayMap.m_Table[ (i * 2) + 1 ])) {
                    m_ArrayMap.removeAt(i);
                    modified = true;
                }
            }

            return (modified);
        }

        public Object set(int index, Object element) {
            throw new UnsupportedOperationException();
        }

        public int size() {
            return (m_ArrayMap.size());
        }

        public List subList(int fromIndex, int toIndex) {
            throw new UnsupportedOperationException();
        }

        public Object[] toArray(Object[] a) {
            throw new UnsupportedOperationException();
        }

    }

    // Uses the same index stepping as the key iterator but yields the odd, value slots.
    private static final class ArrayValueIterator
            implements Iterator {

        private final ArrayMap m_ArrayMap;
        private int m_Index;

        protected ArrayValueIterator(ArrayMap arrayMap) {
            m_ArrayMap = arrayMap;
            m_Index = 0;
        }

        public boolean hasNext() {
            return (m_Index < m_ArrayMap.size());
        }

        public Object next() {
            Object value;

            if (m_Index < m_ArrayMap.m_Size) {
                value = m_ArrayMap.m_Table[ (m_Index * 2) + 1 ];
                m_Index++;
                return (value);
            }
            else {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            if (m_Index > 0) {
                m_Index--;
                m_ArrayMap.removeAt(m_Index);
            }
            else {
                throw new IllegalStateException();
            }
        }

    }

    // Entry view over the owning map. The entries it yields are created on demand and tied to a
    // position, and its lookup and removal methods match their argument against keys rather than
    // against entries.
    private static final class ArrayEntryList
            extends AbstractList
            implements List, Set {

        /**
         * Both List and Set give a default spliterator, so one must be chosen here.
         */
        @Override
        public java.util.Spliterator spliterator() {
            return java.util.Spliterators.spliterator(this, java.util.Spliterator.ORDERED | java.util.Spliterator.DISTINCT);
        }


        private final ArrayMap m_ArrayMap;

        protected ArrayEntryList(ArrayMap arrayMap) {
            m_ArrayMap = arrayMap;
        }

        public boolean add(Object o) {
            throw new UnsupportedOperationException();
        }

        public void add(int index, Object element) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(Collection c) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(int index, Collection c) {
            throw new UnsupportedOperationException();
        }

        public void clear() {
            m_ArrayMap.clear();
        }

        public boolean contains(Object o) {
            throw new UnsupportedOperationException();
        }

        public boolean containsAll(Collection c) {
            throw new UnsupportedOperationException();
        }

        public Object get(int index) {
            if (index < m_ArrayMap.m_Size) {
                // Each call makes a fresh ArrayEntry, so two calls at one index give distinct
                // objects that equals still reports as equal.
                return (new ArrayEntry(m_ArrayMap, index));
            }
            else {
                throw new IndexOutOfBoundsException();
            }
        }

        /**
         * The argument is compared with keys, so indexOf(k) finds the entry whose key equals k.
         */
        public int indexOf(Object key) {
            if (key == null) {
                for (int i=0; i < m_ArrayMap.m_Size; i++) {
                    if (m_ArrayMap.m_Table[ (i * 2) ] == null) {
                        return (i);
                    }
                }
            }
            else {
                for (int i=0; i < m_ArrayMap.m_Size; i++) {
                    if (key.equals(m_ArrayMap.m_Table[ (i * 2) ])) {
                        return (i);
                    }
                }
            }

            return (-1);
        }

        public boolean isEmpty() {
            return (m_ArrayMap.isEmpty());
        }

        public Iterator iterator() {
            return (new ArrayEntryIterator(m_ArrayMap));
        }

        public int lastIndexOf(Object key) {
            return (indexOf(key));
        }

        public ListIterator listIterator() {
            throw new UnsupportedOperationException();
        }

        public ListIterator listIterator(int index) {
            throw new UnsupportedOperationException();
        }

        public Object remove(int index) {
            return (m_ArrayMap.removeAt(index));
        }

        /**
         * Removes the pair whose key equals the argument.
         */
        public boolean remove(Object key) {
            int index;

            index = indexOf(key);
            if (index >= 0) {
                m_ArrayMap.removeAt(index);
            }

            return (index >= 0);
        }

        public boolean removeAll(Collection coll) {
            Iterator iColl;
            boolean changed;

            changed = false;

            for (iColl=coll.iterator(); iColl.hasNext(); ) {
                changed = remove(iColl.next()) || changed;
            }

            return (changed);
        }

        public boolean retainAll(Collection coll) {
            boolean modified;

            modified = false;

            for (int i=m_ArrayMap.m_Size - 1; i >= 0; i--) {
                // Keeps the pairs whose key is in coll; keys are tested, not entries, and the scan
                // runs backward so removals shift only pairs already visited.
                if (!coll.contains(m_ArrayMap.m_Table[ (i * 2) ])) {
                    m_ArrayMap.removeAt(i);
                    modified = true;
                }
            }

            return (modified);
        }

        public Object set(int index, Object element) {
            throw new UnsupportedOperationException();
        }

        public int size() {
            return (m_ArrayMap.size());
        }

        public List subList(int fromIndex, int toIndex) {
            throw new UnsupportedOperationException();
        }

        public Object[] toArray(Object[] a) {
            throw new UnsupportedOperationException();
        }

    }

    // Yields an ArrayEntry for each position and reads the size live, as the other iterators do.
    private static final class ArrayEntryIterator
            implements Iterator {

        private final ArrayMap m_ArrayMap;
        private int m_Index;

        protected ArrayEntryIterator(ArrayMap arrayMap) {
            m_ArrayMap = arrayMap;
            m_Index = 0;
        }

        public boolean hasNext() {
            return (m_Index < m_ArrayMap.size());
        }

        public Object next() {
            ArrayEntry value;

            // The entry holds the position, not the key and value, so it reads whatever pair is at
            // that position when it is used.
            value = new ArrayEntry(m_ArrayMap, m_Index);
            m_Index++;

            return (value);
        }

        public void remove() {
            // Steps back the same way as the other iterators; when nothing has been returned yet,
            // the map is left unchanged.
            if (m_Index > 0) {
                m_Index--;
                m_ArrayMap.removeAt(m_Index);
            }
        }

    }

    // A Map.Entry that stores only its map and pair position; getKey, getValue and setValue read
    // or write the map's array at the time of the call.
    private static final class ArrayEntry
            implements Map.Entry {

        private final ArrayMap m_Map;
        /**
         * Fixed at creation: if an earlier pair is removed, later pairs shift down and this entry
         * then reads the pair that moved into its position.
         */
        private final int m_Index;

        protected ArrayEntry(ArrayMap map, int index) {
            m_Map = map;
            m_Index = index;
        }

        public Object getKey() {
            return (m_Map.m_Table[ (m_Index * 2) ]);
        }

        public Object getValue() {
            return (m_Map.m_Table[ (m_Index * 2) + 1 ]);
        }

        /**
         * Writes straight into the map's value slot, so the change shows up in get and in every
         * view.
         */
        public Object setValue(Object value) {
            Object oldValue;

            oldValue = m_Map.m_Table[ (m_Index * 2) + 1 ];
            m_Map.m_Table[ (m_Index * 2) + 1 ] = value;

            return (oldValue);
        }

        public String toString() {
            return ("{ " + m_Map.m_Table[ (m_Index * 2) ] + ", " +
                    m_Map.m_Table[ (m_Index * 2) + 1 ] + " }");
        }

        /**
         * Compares key and value with any Map.Entry, not only an ArrayEntry, using equals with
         * null handled on each side, as the Map.Entry contract requires.
         */
        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)) {
                return (false);
            }

            Map.Entry e = (Map.Entry) o;
            Object key = getKey();
            Object value = getValue();

            return ((key == null ? e.getKey() == null : key.equals(e.getKey())) &&
                    (value == null ? e.getValue() == null : value.equals(e.getValue())));
        }

        public int hashCode() {
            Object key = getKey();
            Object value = getValue();

            // XOR of the key and value hash codes, with 0 for null, as Map.Entry requires, so
            // entries that are equal under equals get the same hash.
            return ((key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode()));
        }

    }

}

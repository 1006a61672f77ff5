/*
 * Presents property values as ObjectContainer views, either from a mutable map filled through
 * addValue or from the static viewOf wrappers over maps, iterables and arrays. Every value read
 * back goes through wrapObject, so nested maps become object views and nested iterables or arrays
 * become wrapped iterables, one level each time a value is read. A property counts as hidden only
 * when its name has no key, so a key mapped to null is still shown.
 */
package com.oracle.determinations.web.rest;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Provides an object view over various back ends.
 * Nested maps, iterables and arrays are exposed through unmodifiable wrapping views.
 */
public class ObjectValue implements ObjectContainer {
    /** values */
    protected final HashMap<String, Object> propertyValues = new HashMap<String, Object>();

    /**
     * A later call with the same name replaces the earlier value.
     */
    public void addValue(final String propertyName, final Object value) {
        this.propertyValues.put(propertyName, value);
    }

    public Collection<String> getPropertyNames() {
        return Collections.unmodifiableCollection(this.propertyValues.keySet());
    }

    /**
     * A missing name and a name stored with null both give null.
     */
    public Object getValue(final String propertyName) {
        return ObjectValue.wrapObject(this.propertyValues.get(propertyName));
    }
    
    public boolean hideProperty(final Property property) {
        return !this.propertyValues.containsKey(property.getName());
    }

    public String toString() {
        return this.propertyValues.toString();
    }

// Provides back-ends...
    public static ObjectContainer viewOf(final Map<String, ?> values) {
        // requireNonNull makes a null map fail when the view is created rather than on first read.
        return new WrappingObjectContainer(Objects.requireNonNull(values));
    }
    
    public static Iterable<Object> viewOf(final Iterable<?> values) {
        return new WrappingIterable(Objects.requireNonNull(values));
    }
    
    public static <T> Iterable<Object> viewOf(final T[] values) {
        return new WrappingIterable(Arrays.asList(values));
    }

//
// Internal
//
    private static Object wrapObject(final Object o) {
        // Map is tested before Iterable, so a type that is both becomes an object view; Object[]
        // matches only arrays of references, so primitive arrays such as int[] are returned
        // unwrapped.
        if (o == null) return null;
        if (o instanceof Map) {
            return viewOf((Map) o);
        }
        else if (o instanceof Iterable) {
            return viewOf((Iterable) o);
        }
        else if (o instanceof Object[]) {
            return viewOf(((Object[]) o));
        }
        return o;
    }

    private final static class WrappingObjectContainer implements ObjectContainer {
        private final Map<String, ?> propertyValues;
        
        /**
         * Collections.unmodifiableMap gives a read-only view, not a copy, so later changes to the
         * backing map show through.
         */
        private WrappingObjectContainer(final Map<String, ?> propertyValues) { this.propertyValues = Collections.unmodifiableMap(propertyValues); }

        public Collection<String> getPropertyNames() {
            return Collections.unmodifiableCollection(this.propertyValues.keySet());
        }

        public Object getValue(final String propertyName) {
            return ObjectValue.wrapObject(this.propertyValues.get(propertyName));
        }
        
        public boolean hideProperty(final Property property) {
            return !this.propertyValues.containsKey(property.getName());
        }

        public String toString() {
            return this.propertyValues.toString();
        }
    }
    
    private final static class WrappingIterable<T> implements Iterable<Object> {
        private final Iterable<T> iterable;

        private WrappingIterable(final Iterable<T> iterable) {
            this.iterable = iterable;
        }

        public Iterator<Object> iterator() {
            // A new iterator on each call lets the view be walked as often as the backing iterable
            // allows.
            return new WrappingIterator<T>(this.iterable.iterator());
        }
        
        @Override
        public String toString() {
            return iterable.toString();
        }
    }

    private final static class WrappingIterator<T> implements Iterator<Object> {
        private final Iterator<T> it;
        
        private WrappingIterator(final Iterator<T> it) {
            this.it = Objects.requireNonNull(it);
        }

        
        public boolean hasNext() {
            return this.it.hasNext();
        }

        public Object next() {
            // Each element is wrapped when it is read, so nested collections stay read-only views.
            return ObjectValue.wrapObject(this.it.next());
        }

        /**
         * Removal is refused so these views cannot change the backing collection.
         */
        public void remove() {
            throw new UnsupportedOperationException("unmodifiable");
        }
    }
}

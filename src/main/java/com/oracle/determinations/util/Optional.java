package com.oracle.determinations.util;

/**
 * A value that a partial update may or may not carry: an instance means "given" (its value may
 * be null), a null reference means "not given".
 */
public class Optional<T> {

    public final T value;

    public Optional(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public T getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Optional && java.util.Objects.equals(value, ((Optional<?>) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

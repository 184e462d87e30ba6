package de.weldazo.handicapx.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A value that is either known or unknown. Iterating it runs the loop body once for a known value
 * and never for an unknown one.
 */
public final class Maybe<T> implements Iterable<T> {

    /**
     * Holds at most one element. definitely(null) is still known, so its loop body runs once with
     * null.
     */
    private final List<T> values;

    private Maybe(List<T> values) {
        this.values = values;
    }

    public static <T> Maybe<T> definitely(T value) {
        return new Maybe<>(Collections.singletonList(value));
    }

    public static <T> Maybe<T> unknown() {
        return new Maybe<>(Collections.<T>emptyList());
    }

    @Override
    public Iterator<T> iterator() {
        return values.iterator();
    }
}

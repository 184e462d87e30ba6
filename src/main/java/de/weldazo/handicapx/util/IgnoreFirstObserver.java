package de.weldazo.handicapx.util;

import androidx.lifecycle.Observer;

/**
 * A base {@link Observer} for {@link androidx.lifecycle.LiveData} that simply ignores the
 * emission on the first update.
 */
public abstract class IgnoreFirstObserver<T> implements Observer<T> {
    /**
     * Only the first emission this instance receives is dropped, e.g. LiveData's replay of its
     * current value on subscribe.
     */
    private boolean ignoreFirst = true;

    @Override
    public final void onChanged(T t) {
        if (ignoreFirst) {
            ignoreFirst = false;
        } else {
            onChangedAfterFirst(t);
        }
    }

    public abstract void onChangedAfterFirst(T t);
}

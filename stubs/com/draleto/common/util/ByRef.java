// Stand-in for the platform's common library: a value passed by reference.
package com.draleto.common.util;

public class ByRef<T> {

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}

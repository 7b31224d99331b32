/*
 * Generic callback that receives a single result value of type T.
 */
package com.cytabex.vpntube.util;

public interface ResultCallback<T> {

    void onResult(final T object);
}

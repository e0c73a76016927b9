/*
 * Single-method callback that receives a result of type T.
 */
package net.garvotia.task;

public interface AsyncCallback<T> {

    void onResult(final T result);

}

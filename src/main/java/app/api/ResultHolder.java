/*
 * A mutable box with one public field, which starts as null.
 */
package app.api;

public final class ResultHolder<T> {
    public T value;
}

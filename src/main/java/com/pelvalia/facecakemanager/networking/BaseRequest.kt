/*
 * Abstract base for a request whose execute call produces a result of type T.
 */
package com.pelvalia.facecakemanager.networking

internal abstract class BaseRequest<T> {
    abstract fun execute(): T
}

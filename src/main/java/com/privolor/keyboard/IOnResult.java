package com.privolor.keyboard;

/**
 * Receives the result of a piece of work.
 */
public interface IOnResult<T> {
    void finish(T result);
}

/*
 * Callback with no arguments; ImageLoadTask calls it on the main thread after each load attempt,
 * whether or not it succeeded.
 */
package com.solrotia.android.communicator.domain;

/** Told when something has loaded. */
public interface LoadListener {
    void onLoaded();
}

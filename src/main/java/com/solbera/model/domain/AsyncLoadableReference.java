package com.solbera.model.domain;

import java.io.Serializable;

/**
 * A simple reference wrapper that is loaded asynchronously and allows for thread
 * synchronized setting and getting when loading state changes have been made.
 *
 */
public class AsyncLoadableReference<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * UNLOADED moves to LOADING via attemptMarkAsLoading(), and back via attemptCancelLoading().
     * It becomes LOADED via markAsLoaded() or a non-null setReference(). No method here returns
     * LOADED to UNLOADED.
     */
    public enum LoadStatus {
        LOADED, UNLOADED, LOADING
    }

    private T reference = null;
    private LoadStatus loadStatus = LoadStatus.UNLOADED;


    public synchronized T getReference() {
        return reference;
    }


    /**
     * Setting null keeps the current status, so clearing the reference after a load still reports
     * LOADED.
     */
    public synchronized void setReference(T reference) {
        if (reference != null) {
            loadStatus = LoadStatus.LOADED;
        }
        this.reference = reference;
    }

    public synchronized LoadStatus getLoadStatus() {
        return this.loadStatus;
    }


    /**
     * Mark as loading, if it is not already.
     */
    public synchronized boolean attemptMarkAsLoading() {
        // Only the one caller that finds UNLOADED gets true, which lets exactly one loader start.
        boolean result;
        if (this.loadStatus == LoadStatus.UNLOADED) {
            loadStatus = LoadStatus.LOADING;
            result = true;
        } else {
            result = false;
        }
        return result;
    }


    /**
     * Cancel loading, if it is in loading mode.
     */
    public synchronized LoadStatus attemptCancelLoading() {
        // Returns the resulting status; LOADED is left untouched.
        if (loadStatus == LoadStatus.LOADING) {
            loadStatus = LoadStatus.UNLOADED;
        }
        return loadStatus;
    }


    /**
     * Mark as loaded.
     */
    public synchronized LoadStatus markAsLoaded() {
        loadStatus = LoadStatus.LOADED;
        return loadStatus;
    }


    /**
     * Two holders are equal when they hold equal references, whatever their load status.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AsyncLoadableReference)) {
            return false;
        }
        T ownReference = getReference();
        Object otherReference = ((AsyncLoadableReference<?>) obj).getReference();
        return ownReference == null ? otherReference == null : ownReference.equals(otherReference);
    }

    @Override
    public int hashCode() {
        T ownReference = getReference();
        return ownReference == null ? 0 : ownReference.hashCode();
    }
}

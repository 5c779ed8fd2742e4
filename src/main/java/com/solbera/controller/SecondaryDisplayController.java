/*
 * Declares queuing a klip and checking whether a second display exists.
 */
package com.solbera.controller;

import com.solbera.model.domain.Klip;

public interface SecondaryDisplayController {
    void enqueue(Klip klip);
    boolean isSecondaryDisplayAvailable();
}

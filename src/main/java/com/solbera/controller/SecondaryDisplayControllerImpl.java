/*
 * Checks whether the device has more than one display through the system DisplayManager and keeps
 * klips passed to it in an in-memory first-in, first-out queue. The manager is fetched once in the
 * constructor, which the injector calls with a Context. Availability is read fresh from
 * getDisplays on every call, and enqueue appends to the queue and writes a debug log line.
 */
package com.solbera.controller;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.google.inject.Inject;
import com.solbera.model.domain.Klip;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecondaryDisplayControllerImpl implements SecondaryDisplayController {

    private static Logger logger = LoggerFactory.getLogger(SecondaryDisplayControllerImpl.class);

    /**
     * offer appends at the tail, so entries keep their arrival order; LinkedList is unbounded and
     * accepts null, so no klip is refused.
     */
    private LinkedList<Klip> klipQueue = new LinkedList<Klip>();

    private DisplayManager displayManager;

    @Inject
    public SecondaryDisplayControllerImpl(Context context) {
        // Looked up once here and reused by isSecondaryDisplayAvailable, so the injected Context
        // must supply DISPLAY_SERVICE.
        displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
    }

    @Override
    public boolean isSecondaryDisplayAvailable() {
        Display[] displays = displayManager.getDisplays();

        // The default display counts as one entry, so a second one is needed: a phone screen alone
        // gives length 1 and false, and with an external screen attached the length is 2 and the
        // result true. A null array counts as unavailable.
        return (displays != null && displays.length > 1);
    }

    @Override
    public void enqueue(Klip klip) {
        // offer on a LinkedList always returns true, so its result needs no check.
        klipQueue.offer(klip);

        logger.debug("Should start playing ...");
    }
}

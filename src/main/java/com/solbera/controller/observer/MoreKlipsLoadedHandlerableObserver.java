package com.solbera.controller.observer;

import com.solbera.controller.async.callback.Handlerable;

/**
 * Joins Handlerable with the more-klips-loaded callback into one listener type.
 */
public interface MoreKlipsLoadedHandlerableObserver extends MoreKlipsLoadedObserver, Handlerable {
}

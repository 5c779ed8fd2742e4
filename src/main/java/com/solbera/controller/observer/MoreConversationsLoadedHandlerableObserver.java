package com.solbera.controller.observer;

import com.solbera.controller.async.callback.Handlerable;

/**
 * Joins Handlerable with the more-conversations-loaded callback into one listener type.
 */
public interface MoreConversationsLoadedHandlerableObserver extends MoreConversationsLoadedObserver, Handlerable {
}

/*
 * Contract for registering listeners and forwarding raw rotation readings to them, implemented by
 * RotationEventsDispatcherService.
 */
package com.solbera.utils;

public interface RotationEventsDispatcher {
  public void registerRotationEventsListener(RotationEventListener listener);
  public void unregisterRotationEventsListener(RotationEventListener listener);
  public void dispatchRotationEvent(int newOrientation);
}

/*
 * Callback for orientation changes; the dispatcher service passes the rounded rotation divided by
 * 90.
 */
package com.solbera.utils;

public interface RotationEventListener {
  public void onRotationEvent(int newOrientation);
}

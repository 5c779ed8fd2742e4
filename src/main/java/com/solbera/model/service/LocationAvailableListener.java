package com.solbera.model.service;

import android.location.Location;

/**
 * Callback for when a location becomes available after being off.
 */
public interface LocationAvailableListener {

  /**
   * Report the location as soon as it is available.
   *
   * @param location
   */
  void onLocationAvailable(Location location);

}

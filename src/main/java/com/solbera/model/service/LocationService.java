package com.solbera.model.service;

import android.location.Location;

import com.solbera.model.domain.Place;

import java.util.List;

public interface LocationService {

  /**
   * This form takes explicit coordinates and keywords. The no-argument getPlaces below takes no
   * position or keywords from the caller.
   */
  List<Place> getPlaces(double latitude, double longitude, String keywords);

  List<Place> getPlaces();

  Location getCurrentLocation();

  boolean isLocationEnabled();

  /* Register for update on the location becoming available after it is off */
  void addLocationAvailableListener(LocationAvailableListener locationUpdateListener);
  /* Remove a registration for update */
  void removeLocationAvailableListener(LocationAvailableListener locationUpdateListener);

}

/*
 * Turns raw orientation readings in degrees into quarter turns and notifies listeners only when
 * the rounded value changes. roundOrientation applies a hysteresis band so readings near a
 * 45-degree boundary do not flip the result back and forth. displayRotation holds the last rounded
 * value and stays -1 until the first known reading.
 */
package com.solbera.utils;

import com.google.inject.Singleton;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RotationEventsDispatcherService implements RotationEventsDispatcher {
  public static final int ORIENTATION_HYSTERESIS = 5;
  private static Logger logger = LoggerFactory.getLogger(RotationEventsDispatcherService.class);

  private static RotationEventsDispatcherService theInstance = null;
  /**
   * Keyed by the listener itself, so registering the same listener twice keeps one entry;
   * notification order is unspecified.
   */
  private HashMap<RotationEventListener, RotationEventListener> listeners = new HashMap<RotationEventListener, RotationEventListener>();
  private int displayRotation = -1;
  
  protected RotationEventsDispatcherService() {
    super();
  }

  public static RotationEventsDispatcherService getInstance() {
  	if( theInstance == null )
  		theInstance = new RotationEventsDispatcherService();
  	
  	return theInstance;
  }

  public void registerRotationEventsListener(RotationEventListener listener) {
    listeners.put(listener, listener);
  }

  public void dispatchRotationEvent(int rotation) {
    int newRotation = rotation;
    int rotationRoundedTo90 = -1;
    
    // -1 means unknown orientation
    if( newRotation != -1 ) {
      rotationRoundedTo90 = roundOrientation(newRotation, displayRotation);
      
      if( rotationRoundedTo90 != displayRotation ) {
      	displayRotation = rotationRoundedTo90;
    	
    	// Example: a reading rounded to 90 reaches listeners as 1.
    	int dispatchOrientation = displayRotation / 90; // unknown orientation is not sent to listeners
       
    	for( RotationEventListener listener : listeners.keySet() ) {
    	  listener.onRotationEvent(dispatchOrientation);
    	}
      }
    }
  }

  public void unregisterRotationEventsListener(RotationEventListener listener) {
    listeners.remove(listener);
  }
  
  /**
   * A change needs a distance of at least 50 degrees, measured the short way round. From 0, a
   * reading of 40 keeps 0, and 60 gives (105/90)*90 = 90. A reading of 350 against 0 is only 10
   * apart. From -1, 350 rounds to 360 % 360 = 0.
   */
  public static int roundOrientation(int newOrientation, int currentOrientation) {
    int result = currentOrientation;
    boolean changeOrientation = false;

    if( currentOrientation == -1 ) {
      changeOrientation = true;
    } else {
      int dist = Math.abs(newOrientation - currentOrientation);
      dist = Math.min(dist, 360 - dist);
      changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
    }
    
    if( changeOrientation ) {
      result = ((newOrientation + 45) / 90 * 90) % 360;
    }
    
    return result;
  }
}

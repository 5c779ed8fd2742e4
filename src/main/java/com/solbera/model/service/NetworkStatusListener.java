package com.solbera.model.service;

/**
 * Class to listen for the network being connected
 */
public interface NetworkStatusListener {

  /**
   * Implementers must provide both callbacks; the interface has no default methods.
   */
  public void onNetworkConnected();
  public void onNetworkDisconnected();

}

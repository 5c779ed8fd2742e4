package com.solbera.model.service;

/**
 * Call setupConnections to start listening and to read the current status. isConnected reflects
 * only Android's active network, which does not prove Internet access.
 */
public interface NetworkService {

  /** Query the connectivity type as string, so it can be debugged without logging **/
  String getNetworkType();

  /**
   * Ask the connectivity service whether we have any active network connectivity (as
   * reported by Android).  Note, that you can not reliably tell whether this is Internet
   * connectivity.
   * 
   * @return
   */
  boolean isConnected();

  /**
   * Add a listener to the list of parties that will be notified when an active network connection
   * has been detected.
   * 
   * @param listener
   */
  void addNetworkConnectedListner(NetworkStatusListener listener);

  /**
   * Remove a listener to the list of parties that will be notified when an active network 
   * connection has been detected.
   * 
   * @param listener
   */
  void removeNetworkConnectedListner(NetworkStatusListener listener);

  /**
   * Set up listening for connectivity events, and read out the current status of connections.
   */
  void setupConnections();

}

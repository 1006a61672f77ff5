package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;

/**
 * Settings for a command-line command's use of the services, such as how long to wait for the
 * database.
 */
public class ServiceCommandConfig {

  private ConnectionFactory.WaitForConnection waitForConnection;

  public ConnectionFactory.WaitForConnection getWaitForConnection() {
    return waitForConnection;
  }

  public void setWaitForDbConnection(ConnectionFactory.WaitForConnection waitForConnection) {
    this.waitForConnection = waitForConnection;
  }
}

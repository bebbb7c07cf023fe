/*
 * Lets callers shut down any ANT+ connection manager through one close method.
 */
package com.ixvolor.gpslogger.ant;

public interface AsyncAntPlusConnectionManager
{
  void close();
}

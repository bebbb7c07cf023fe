/*
 * Declares an empty class with no fields or methods.
 */
package com.ixvolor.gpslogger;

public class TizenConnectorService {
}

/*
 * Stand-in for the ANT+ plugin library (no registry serves it). It answers the way a phone
 * without the ANT+ plugin service does: every request ends with DEPENDENCY_NOT_INSTALLED.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag { }

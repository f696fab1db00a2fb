// Stand-in for the edge host's SDK: the log levels a plugin can be set to, by name.
package com.sap.dep.logging;

public enum LogLevel {
  OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL
}

// Stand-in for the edge host's SDK: hands out plugin loggers and sets their levels through log4j-core.
package com.sap.dep.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public final class EdgeLogManager {
  private EdgeLogManager() {
  }

  public static Logger getLogger(Class<?> type) {
    return LogManager.getLogger(type);
  }

  public static void setPluginLogLevel(Class<?> type, LogLevel level) {
    Configurator.setLevel(type.getName(), Level.valueOf(level.name()));
  }
}

// Stand-in for the edge host's SDK: the interface through which the host loads and drives a plugin.
package com.sap.dep.interfaces;

import com.sap.dep.client.EnterpriseEvent;
import com.sap.dep.client.SensorFidelityEvent;
import com.sap.dep.logging.LogLevel;

import java.util.Properties;

public interface IEnterprisePlugin {
  String getPluginInstanceId();

  void startPlugin(Properties config, String pluginInstanceId) throws Exception;

  void stopPlugin();

  void changeLogLevel(LogLevel level);

  void updateConfig(Properties config) throws Exception;

  boolean isConnected();

  void reconnectRequest();

  void handleEnterpriseEvent(EnterpriseEvent event) throws Exception;

  void handleFidelityEvent(SensorFidelityEvent event) throws Exception;
}

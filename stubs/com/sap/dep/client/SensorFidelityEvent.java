// Stand-in for the edge host's SDK: a sensor reading passed on at the configured fidelity.
package com.sap.dep.client;

import java.util.Date;
import java.util.Map;

public class SensorFidelityEvent extends SensorEvent {
  public SensorFidelityEvent(Map<String, String> fields, Date dateCreated) {
    super(fields, dateCreated);
  }

  public String getSensorReadingValue() {
    return field("SensorReadingValue");
  }
}

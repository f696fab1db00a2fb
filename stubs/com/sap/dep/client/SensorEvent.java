// Stand-in for the edge host's SDK: the fields that enterprise and sensor fidelity events share.
package com.sap.dep.client;

import java.util.Date;
import java.util.Map;

public abstract class SensorEvent {
  private final Map<String, String> fields;
  private final Date dateCreated;

  /** The fields are keyed by getter name without "get", such as "DeviceId". */
  protected SensorEvent(Map<String, String> fields, Date dateCreated) {
    this.fields = Map.copyOf(fields);
    this.dateCreated = dateCreated;
  }

  protected String field(String name) {
    return fields.get(name);
  }

  public String getDeviceId() {
    return field("DeviceId");
  }

  public String getDeviceTag() {
    return field("DeviceTag");
  }

  public String getSensorProfileId() {
    return field("SensorProfileId");
  }

  public String getSensorProfileName() {
    return field("SensorProfileName");
  }

  public String getSensorId() {
    return field("SensorId");
  }

  public String getSensorTag() {
    return field("SensorTag");
  }

  public String getSourceRuleId() {
    return field("SourceRuleId");
  }

  public Date getDateCreated() {
    return dateCreated;
  }

  public String getContext() {
    return field("Context");
  }
}

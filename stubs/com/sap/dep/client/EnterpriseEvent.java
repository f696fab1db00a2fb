// Stand-in for the edge host's SDK: an event that a rule raises for the enterprise system.
package com.sap.dep.client;

import java.util.Date;
import java.util.Map;

public class EnterpriseEvent extends SensorEvent {
  public EnterpriseEvent(Map<String, String> fields, Date dateCreated) {
    super(fields, dateCreated);
  }

  public String getSensorInformation() {
    return field("SensorInformation");
  }

  public String getSourceRuleName() {
    return field("SourceRuleName");
  }

  public String getSourceRuleType() {
    return field("SourceRuleType");
  }
}

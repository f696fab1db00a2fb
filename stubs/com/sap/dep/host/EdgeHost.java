// Stand-in for the edge host that loads enterprise plugins: it starts CSVEnterprisePlugin with a
// properties file and an instance id, hands it the events and requests read from standard input,
// and stops it at the end of input. Input lines, fields separated by spaces:
//   enterprise Name=value ...   an EnterpriseEvent, names as its getters without "get"
//   fidelity Name=value ...     a SensorFidelityEvent, likewise
//   config <properties file>    new settings for updateConfig
//   loglevel <level>            a LogLevel for changeLogLevel
// DateCreated is ISO 8601, such as 2026-12-12T09:00:00Z; when left out, the time the line is read.
package com.sap.dep.host;

import com.sap.dep.client.EnterpriseEvent;
import com.sap.dep.client.SensorFidelityEvent;
import com.sap.dep.enterpriseplugin.csv.CSVEnterprisePlugin;
import com.sap.dep.interfaces.IEnterprisePlugin;
import com.sap.dep.logging.LogLevel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class EdgeHost {
  private EdgeHost() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: EdgeHost <plugin properties file> <plugin instance id>");
      System.exit(2);
    }
    IEnterprisePlugin plugin = new CSVEnterprisePlugin();
    plugin.startPlugin(load(args[0]), args[1]);
    if (!plugin.isConnected()) {
      plugin.reconnectRequest();
    }
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = input.readLine()) != null; ) {
      String[] words = line.trim().split("\\s+");
      try {
        switch (words[0]) {
          case "enterprise": {
            Map<String, String> fields = fields(words);
            plugin.handleEnterpriseEvent(new EnterpriseEvent(fields, dateCreated(fields)));
            break;
          }
          case "fidelity": {
            Map<String, String> fields = fields(words);
            plugin.handleFidelityEvent(new SensorFidelityEvent(fields, dateCreated(fields)));
            break;
          }
          case "config":
            plugin.updateConfig(load(words[1]));
            break;
          case "loglevel":
            plugin.changeLogLevel(LogLevel.valueOf(words[1]));
            break;
          case "":
            break;
          default:
            System.err.println("Unknown request: " + line);
        }
      } catch (Exception e) {
        System.err.println("Request failed: " + line + ": " + e);
      }
    }
    plugin.stopPlugin();
  }

  private static Properties load(String path) throws IOException {
    Properties config = new Properties();
    try (FileReader reader = new FileReader(path)) {
      config.load(reader);
    }
    return config;
  }

  private static Map<String, String> fields(String[] words) {
    Map<String, String> fields = new HashMap<>();
    for (int i = 1; i < words.length; i++) {
      String[] pair = words[i].split("=", 2);
      if (pair.length != 2) {
        throw new IllegalArgumentException("not Name=value: " + words[i]);
      }
      fields.put(pair[0], pair[1]);
    }
    return fields;
  }

  private static Date dateCreated(Map<String, String> fields) {
    String given = fields.get("DateCreated");
    return given == null ? new Date() : Date.from(Instant.parse(given));
  }
}

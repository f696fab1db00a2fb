/*
 * Drives the CSV enterprise plugin through the host interface and checks the files it writes into
 * a fresh temporary directory. The tests cover headers on start, one row per event in the
 * configured columns and separators, settings swapped by updateConfig, silence after stop, logger
 * levels and rejected settings. Each test builds its Properties through config, which points both
 * files into an out folder that does not exist yet, and reads them back whole with read.
 */
package com.sap.dep.enterpriseplugin.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.dep.client.EnterpriseEvent;
import com.sap.dep.client.SensorFidelityEvent;
import com.sap.dep.interfaces.IEnterprisePlugin;
import com.sap.dep.logging.LogLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVEnterprisePluginTest {
  private static final String DEFAULT_HEADER =
      "DateCreated,SourceRuleName,DeviceId,SensorId,SensorProfileName,SensorReadingValue";
  private static final String DEFAULT_FIDELITY_HEADER =
      "DateCreated,DeviceId,SensorId,SensorProfileName,SensorReadingValue";
  private static final Date DATE = new Date(1765530000000L); // 2025-12-12T09:00:00Z
  /**
   * SensorInformation and SensorReadingValue hold different values, so a row shows which of the
   * two filled a SensorReadingValue column.
   */
  private static final Map<String, String> FIELDS = Map.of("DeviceId", "dev-1", "SensorId", "temp-1",
      "SensorProfileName", "Temperature", "SourceRuleName", "TooHot", "SensorInformation", "41.5",
      "SensorReadingValue", "20.1", "DeviceTag", "boiler");

  @TempDir
  Path dir;

  private final IEnterprisePlugin plugin = new CSVEnterprisePlugin();

  /**
   * Runs after every test, including those that already stopped the plugin, so a second stop must
   * be accepted.
   */
  @AfterEach
  void stop() {
    plugin.stopPlugin();
  }

  /**
   * Takes alternating key and value arguments; an odd count throws ArrayIndexOutOfBoundsException
   * at pairs[i + 1]. A pair that repeats a file key overrides that path.
   */
  private Properties config(String... pairs) {
    Properties config = new Properties();
    config.setProperty("ENTERPRISE_EVENT_FILE", dir.resolve("out/enterprise.csv").toString());
    config.setProperty("FIDELITY_EVENT_FILE", dir.resolve("out/fidelity.csv").toString());
    for (int i = 0; i < pairs.length; i += 2) {
      config.setProperty(pairs[i], pairs[i + 1]);
    }
    return config;
  }

  private String read(String name) throws Exception {
    return Files.readString(dir.resolve("out").resolve(name));
  }

  @Test
  void startWritesHeadersToNewFilesAndAppendsToExistingOnes() throws Exception {
    plugin.startPlugin(config(), "csv-1");
    assertEquals("csv-1", plugin.getPluginInstanceId());
    assertTrue(plugin.isConnected());
    // The file ends right after the header, because rows bring their line separator in front of
    // them, as the later assertions show.
    assertEquals(DEFAULT_HEADER, read("enterprise.csv"));
    assertEquals(DEFAULT_FIDELITY_HEADER, read("fidelity.csv"));
    plugin.stopPlugin();

    // Replacing the header with text that has no line ending shows that a restart on an existing
    // file adds no header and starts the row with the default line separator.
    Files.writeString(dir.resolve("out/fidelity.csv"), "earlier rows");
    plugin.startPlugin(config(), "csv-1");
    plugin.handleFidelityEvent(new SensorFidelityEvent(Map.of("SensorReadingValue", "7"), DATE));
    // Fields missing from the event come out as the text null, and DateCreated is written in UTC
    // with milliseconds.
    assertEquals("earlier rows" + System.lineSeparator() + "2025-12-12T09:00:00.000Z,null,null,null,7",
        read("fidelity.csv"));
  }

  @Test
  void enterpriseEventBecomesRowInConfiguredOrder() throws Exception {
    plugin.startPlugin(config("ENTERPRISE_EVENT_COLUMNS", "SensorReadingValue,DeviceId,DateCreated",
        "COLUMN_SEPARATOR", ";", "LINE_SEPARATOR", "\r\n"), "csv-1");
    plugin.handleEnterpriseEvent(new EnterpriseEvent(FIELDS, DATE));
    // The header joins the configured names with commas whatever COLUMN_SEPARATOR is; for an
    // enterprise event the SensorReadingValue column takes SensorInformation, 41.5 rather than
    // 20.1.
    assertEquals("SensorReadingValue,DeviceId,DateCreated\r\n41.5;dev-1;2025-12-12T09:00:00.000Z",
        read("enterprise.csv"));
  }

  @Test
  void fidelityEventBecomesRowInConfiguredOrder() throws Exception {
    plugin.startPlugin(config("FIDELITY_EVENT_COLUMNS", "DeviceTag,SensorReadingValue",
        "COLUMN_SEPARATOR", "|", "LINE_SEPARATOR", "\n"), "csv-1");
    plugin.handleFidelityEvent(new SensorFidelityEvent(FIELDS, DATE));
    // For a fidelity event SensorReadingValue is the reading itself, 20.1, and DeviceTag can be
    // chosen though it is not in the default header.
    assertEquals("DeviceTag,SensorReadingValue\nboiler|20.1", read("fidelity.csv"));
  }

  @Test
  void updateConfigGoesOnWithNewSettingsWithoutSecondHeader() throws Exception {
    plugin.startPlugin(config("FIDELITY_EVENT_COLUMNS", "DeviceId,SensorId", "COLUMN_SEPARATOR", ";",
        "LINE_SEPARATOR", "\r\n"), "csv-1");
    plugin.handleFidelityEvent(new SensorFidelityEvent(FIELDS, DATE));
    // Empty separators fall back to the defaults
    plugin.updateConfig(config("FIDELITY_EVENT_COLUMNS", "SensorId,DeviceTag", "COLUMN_SEPARATOR", "",
        "LINE_SEPARATOR", ""));
    plugin.handleFidelityEvent(new SensorFidelityEvent(FIELDS, DATE));
    assertEquals("csv-1", plugin.getPluginInstanceId());
    // The header stays as first written; the second row uses the new columns with a comma and
    // System.lineSeparator(), since the empty strings were not taken as separators.
    assertEquals("DeviceId,SensorId\r\ndev-1;temp-1" + System.lineSeparator() + "temp-1,boiler",
        read("fidelity.csv"));
  }

  @Test
  void eventsAfterStopWriteNothing() throws Exception {
    plugin.startPlugin(config(), "csv-1");
    plugin.stopPlugin();
    plugin.stopPlugin();
    plugin.handleEnterpriseEvent(new EnterpriseEvent(FIELDS, DATE));
    plugin.handleFidelityEvent(new SensorFidelityEvent(FIELDS, DATE));
    assertEquals(DEFAULT_FIDELITY_HEADER, read("fidelity.csv"));
    assertEquals(DEFAULT_HEADER, read("enterprise.csv"));
  }

  @Test
  void loggerLevelAndChangeLogLevelSetThePluginLoggersLevel() throws Exception {
    plugin.startPlugin(config("LOGGER_LEVEL", "DEBUG"), "csv-1");
    assertEquals(Level.DEBUG, LogManager.getLogger(CSVEnterprisePlugin.class).getLevel());
    plugin.changeLogLevel(LogLevel.WARN);
    assertEquals(Level.WARN, LogManager.getLogger(CSVEnterprisePlugin.class).getLevel());
  }

  @Test
  void fileThatCannotBeOpenedSkipsItsEventsOnly() throws Exception {
    // A directory at the enterprise path makes that file impossible to open, yet startPlugin and
    // handleEnterpriseEvent still return without throwing.
    Files.createDirectories(dir.resolve("out/enterprise.csv"));
    plugin.startPlugin(config("LINE_SEPARATOR", "\n", "FIDELITY_EVENT_COLUMNS", "DeviceId"), "csv-1");
    plugin.handleEnterpriseEvent(new EnterpriseEvent(FIELDS, DATE));
    plugin.handleFidelityEvent(new SensorFidelityEvent(FIELDS, DATE));
    assertEquals("DeviceId\ndev-1", read("fidelity.csv"));
  }

  @Test
  void unknownColumnOrLogLevelMakesStartThrow() {
    assertThrows(IllegalArgumentException.class,
        () -> plugin.startPlugin(config("ENTERPRISE_EVENT_COLUMNS", "DeviceId, SensorId"), "csv-1"));
    assertThrows(IllegalArgumentException.class,
        () -> plugin.startPlugin(config("LOGGER_LEVEL", "LOUD"), "csv-1"));
  }
}

package com.sap.dep.enterpriseplugin.csv;

import com.sap.dep.client.EnterpriseEvent;
import com.sap.dep.client.SensorFidelityEvent;
import com.sap.dep.interfaces.IEnterprisePlugin;
import com.sap.dep.logging.EdgeLogManager;
import com.sap.dep.logging.LogLevel;
import com.sap.dep.util.DateUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

/**
 * An enterprise plugin that writes enterprise and fidelity events to CSV files
 */
public class CSVEnterprisePlugin implements IEnterprisePlugin {
  private static Logger logger = EdgeLogManager.getLogger(CSVEnterprisePlugin.class);

  private static final String DEFAULT_ENTERPRISE_EVENT_FILE = "EnterpriseEvents.csv";
  private static final String DEFAULT_FIDELITY_EVENT_FILE = "FidelityEvents.csv";

  private static final String DEFAULT_ENTERPRISE_EVENT_COLUMNS = "DateCreated,SourceRuleName,DeviceId,SensorId,SensorProfileName,SensorReadingValue";
  private static final String DEFAULT_FIDELITY_EVENT_COLUMNS = "DateCreated,DeviceId,SensorId,SensorProfileName,SensorReadingValue";

  private String pluginInstanceId;

  /**
   * The constant names are the column names accepted in ENTERPRISE_EVENT_COLUMNS. SourceRuleName
   * and SourceRuleType exist only for enterprise events.
   */
  private enum EnterpriseEventField {
    DeviceId,
    DeviceTag,
    SensorProfileId,
    SensorProfileName,
    SensorId,
    SensorTag,
    SourceRuleId,
    SensorReadingValue,
    DateCreated,
    Context,
    SourceRuleName,
    SourceRuleType
  }

  /**
   * The constant names are the column names accepted in FIDELITY_EVENT_COLUMNS.
   */
  private enum FidelityEventField {
    DeviceId,
    DeviceTag,
    SensorProfileId,
    SensorProfileName,
    SensorId,
    SensorTag,
    SourceRuleId,
    SensorReadingValue,
    DateCreated,
    Context
  }

  private EnterpriseEventField[] enterpriseEventColumns;
  private FidelityEventField[] fidelityEventColumns;
  /**
   * startPlugin always overwrites this value and falls back to "," when the property is missing or
   * empty.
   */
  private String columnSeparator = ",";
  private String lineSeparator;

  private OutputStream enterpriseEventStream;
  private OutputStream fidelityEventStream;

  // Required by the IEnterprisePlugin interface
  public String getPluginInstanceId() {
    return pluginInstanceId;
  }

  // Reads the configuration and opens the event files; also used when the config for the plugin is changed
  public void startPlugin(Properties config, String pluginInstanceId) throws Exception {
    this.pluginInstanceId = pluginInstanceId;
    String level = config.getProperty("LOGGER_LEVEL");
    if ((level != null) && (!level.isEmpty())) {
      LogLevel logLevel = LogLevel.valueOf(level);
      if (logLevel != null) {
        changeLogLevel(logLevel);
      }
    }

    // Get line separator
    lineSeparator = config.getProperty("LINE_SEPARATOR");
    // An empty value falls back as well, so a row is never written without a line break.
    if (lineSeparator == null || lineSeparator.isEmpty()) {
      lineSeparator = System.getProperty("line.separator");
    }

    // Get column separator
    columnSeparator = config.getProperty("COLUMN_SEPARATOR");
    if (columnSeparator == null || columnSeparator.isEmpty()) {
      columnSeparator = ",";
    }

    // Open enterprise event file
    String enterpriseEventPath = config.getProperty("ENTERPRISE_EVENT_FILE");
    // Only a missing property falls back to the default. An empty path resolves to the working
    // directory itself, which cannot be opened as a file.
    if (enterpriseEventPath == null) {
      enterpriseEventPath = DEFAULT_ENTERPRISE_EVENT_FILE;
    }
    File enterpriseEventFile = new File(enterpriseEventPath).getAbsoluteFile();
    enterpriseEventStream = openFile(enterpriseEventFile);

    // Open fidelity event file
    String fidelityEventPath = config.getProperty("FIDELITY_EVENT_FILE");
    if (fidelityEventPath == null) {
      fidelityEventPath = DEFAULT_FIDELITY_EVENT_FILE;
    }
    File fidelityEventFile = new File(fidelityEventPath).getAbsoluteFile();
    fidelityEventStream = openFile(fidelityEventFile);

    // Get enterprise event columns
    String enterpriseEventColumns = config.getProperty("ENTERPRISE_EVENT_COLUMNS");
    if (enterpriseEventColumns == null) {
      enterpriseEventColumns = DEFAULT_ENTERPRISE_EVENT_COLUMNS;
    }
    // Parsing happens after both files are opened, so a bad column list leaves the streams open
    // with no columns set.
    this.enterpriseEventColumns = parseEnumList(EnterpriseEventField.class, enterpriseEventColumns);

    // Get fidelity event columns
    String fidelityEventColumns = config.getProperty("FIDELITY_EVENT_COLUMNS");
    if (fidelityEventColumns == null) {
      fidelityEventColumns = DEFAULT_FIDELITY_EVENT_COLUMNS;
    }
    this.fidelityEventColumns = parseEnumList(FidelityEventField.class, fidelityEventColumns);

    // If the enterprise event file is empty, write the column headers
    if (enterpriseEventStream != null && enterpriseEventFile.length() == 0) {
      // The header is the configured column string written as given. It keeps its commas even when
      // COLUMN_SEPARATOR is something else. The length check runs after openFile, which has
      // already created the file, so a new file reads as length 0 and gets the header. An existing
      // non-empty file does not get it again.
      enterpriseEventStream.write(enterpriseEventColumns.getBytes());
    }

    // If the fidelity event file is empty, write the column headers
    if (fidelityEventStream != null && fidelityEventFile.length() == 0) {
      fidelityEventStream.write(fidelityEventColumns.getBytes());
    }
  }

  // Closes the event files
  public void stopPlugin() {
    if (enterpriseEventStream != null) {
      try {
        enterpriseEventStream.close();
      } catch (Exception e) {
        logger.warn("Failed to close enterprise event file:", e);
      }
      // Nulled even when close fails, so a second stop does nothing. Handlers called after stop
      // return without writing.
      enterpriseEventStream = null;
    }

    if (fidelityEventStream != null) {
      try {
        fidelityEventStream.close();
      } catch (Exception e) {
        logger.warn("Failed to close fidelity event file:", e);
      }
      fidelityEventStream = null;
    }

    logger.info("Plugin stopped");
  }

  // Changes the log level of this plugin
  public void changeLogLevel(LogLevel level) {
    EdgeLogManager.setPluginLogLevel(this.getClass(), level);
  }

  // Called when the plugin configuration is changed so that the plugin can reconfigure.
  // The new configuration will be passed in.
  public void updateConfig(Properties config) throws Exception {
    // Stop the plugin, then start it with the new configuration
    stopPlugin();
    // Reuses the instance id from the last start. The files are reopened, and their headers are
    // not rewritten because the files are no longer empty.
    startPlugin(config, pluginInstanceId);
  }

  // Reports whether the plugin is connected to its enterprise system.  This plugin always returns true.
  public boolean isConnected() {
    return true;
  }

  // Asks the plugin to reset its connection.  This plugin does nothing.
  public void reconnectRequest() {
    // No-op
  }

  // Appends a row for the enterprise event to the enterprise event file
  public void handleEnterpriseEvent(EnterpriseEvent event) throws Exception {
    if (enterpriseEventStream == null) {
      // If the enterprise event file didn't open, then don't bother processing any more enterprise events
      return;
    }

    // Each row starts with the line separator instead of ending with one. The header is written
    // with no trailing newline, so the file never ends in a blank line, and rows appended after a
    // restart still land on their own line.
    StringBuilder row = new StringBuilder(lineSeparator);
    for (int i = 0; i < enterpriseEventColumns.length; i++) {
      if (i > 0) {
        row.append(columnSeparator);
      }
      switch (enterpriseEventColumns[i]) {
        case DeviceId:
          row.append(event.getDeviceId());
          break;
        case DeviceTag:
          row.append(event.getDeviceTag());
          break;
        case SensorProfileId:
          row.append(event.getSensorProfileId());
          break;
        case SensorProfileName:
          row.append(event.getSensorProfileName());
          break;
        case SensorId:
          row.append(event.getSensorId());
          break;
        case SensorTag:
          row.append(event.getSensorTag());
          break;
        case SourceRuleId:
          row.append(event.getSourceRuleId());
          break;
        case SensorReadingValue:
          // For enterprise events the SensorReadingValue column is filled from the sensor
          // information, not from a reading getter.
          row.append(event.getSensorInformation());
          break;
        case DateCreated:
          // The date is written as an ISO 8601 string.
          row.append(DateUtility.convertDateToISO8601FormatString(event.getDateCreated()));
          break;
        case Context:
          row.append(event.getContext());
          break;
        case SourceRuleName:
          row.append(event.getSourceRuleName());
          break;
        case SourceRuleType:
          row.append(event.getSourceRuleType());
          break;
      }

    }

    // getBytes uses the platform default charset, so the file encoding follows the host.
    enterpriseEventStream.write(row.toString().getBytes());
  }

  // Appends a row for the fidelity event to the fidelity event file
  public void handleFidelityEvent(SensorFidelityEvent event) throws Exception {
    if (fidelityEventStream == null) {
      // If the fidelity event file didn't open, then don't bother processing any more fidelity events
      return;
    }

    StringBuilder row = new StringBuilder(lineSeparator);
    for (int i = 0; i < fidelityEventColumns.length; i++) {
      if (i > 0) {
        row.append(columnSeparator);
      }

      switch (fidelityEventColumns[i]) {
        case DeviceId:
          row.append(event.getDeviceId());
          break;
        case DeviceTag:
          row.append(event.getDeviceTag());
          break;
        case SensorProfileId:
          row.append(event.getSensorProfileId());
          break;
        case SensorProfileName:
          row.append(event.getSensorProfileName());
          break;
        case SensorId:
          row.append(event.getSensorId());
          break;
        case SensorTag:
          row.append(event.getSensorTag());
          break;
        case SourceRuleId:
          row.append(event.getSourceRuleId());
          break;
        case SensorReadingValue:
          row.append(event.getSensorReadingValue());
          break;
        case DateCreated:
          row.append(DateUtility.convertDateToISO8601FormatString(event.getDateCreated()));
          break;
        case Context:
          row.append(event.getContext());
          break;
      }

    }

    fidelityEventStream.write(row.toString().getBytes());
  }

  private static OutputStream openFile(File file) {
    if (!file.exists()) {
      // try to create the directories if needed.
      File parentDirectory = file.getParentFile();
      // The file was made absolute by the caller, so it has a parent unless it sits at a
      // filesystem root.
      if (!parentDirectory.exists()) {
        if (parentDirectory.mkdirs()) {
          logger.info("Created directory {}", parentDirectory.getAbsolutePath());
        } else {
          logger.warn("Failed to create directory {}", parentDirectory.getAbsolutePath());
        }
      }
    }

    OutputStream output = null;
    try {
      // Opens in append mode, so rows from earlier runs and restarts are kept.
      output = new FileOutputStream(file, true);
      logger.info("Opened file {}", file.getAbsolutePath());
    } catch (Exception e) {
      // On failure the stream stays null. The matching handler then skips every event of that kind
      // until the plugin is restarted.
      logger.error("Failed to open file {}: {}", file.getAbsoluteFile(), e.getMessage());
    }
    return output;
  }

  private <T extends Enum<T>> T[] parseEnumList(Class<T> type, String list) {
    if (list == null) {
      return null;
    }

    // String.split drops trailing empty items, so "DeviceId," gives one column. A string of only
    // commas gives zero items and returns null. An empty string gives one empty item, which
    // valueOf rejects.
    String[] items = list.split(",");
    if (items.length == 0) {
      return null;
    }

    @SuppressWarnings("unchecked")
    T[] result = (T[]) Array.newInstance(type, items.length);
    for (int i = 0; i < result.length; i++) {
      // Names must match the enum constants exactly, including case. Nothing is trimmed, so
      // "DeviceId, SensorId" fails on " SensorId". An unknown name throws IllegalArgumentException
      // out of startPlugin after both files are already open.
      result[i] = Enum.valueOf(type, items[i]);
    }

    return result;
  }
}

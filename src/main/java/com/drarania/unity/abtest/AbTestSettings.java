/*
 * Plain holder of the settings that Unity sends. It has no setters and no constructor, so its
 * fields are filled only by whatever reads the JSON into it. Any field left unset stays false or
 * null.
 */
package com.drarania.unity.abtest;

import java.util.List;

/**
 * The settings JSON that Unity passes to AbTestBridge.init; field names are its keys.
 */
public class AbTestSettings {
  private boolean debug;
  private boolean showLog;
  private boolean updateByAccountId;
  private String productionId;
  private String defaultConfigFileName;
  private boolean dyeing;
  private List<String> filterGroupKeyList;

  public boolean isDebug() {
    return debug;
  }

  public boolean isShowLog() {
    return showLog;
  }

  public boolean isUpdateByAccountId() {
    return updateByAccountId;
  }

  public String getProductionId() {
    return productionId;
  }

  public String getDefaultConfigFileName() {
    return defaultConfigFileName;
  }

  public boolean isDyeing() {
    return dyeing;
  }

  public List<String> getFilterGroupKeyList() {
    return filterGroupKeyList;
  }
}

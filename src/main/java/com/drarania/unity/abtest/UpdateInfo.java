/*
 * Carries one update's type and params; both fields are final and set only through the
 * constructor.
 */
package com.drarania.unity.abtest;

import java.util.Map;

/**
 * OnUpdate's payload: {"type":"group_id","params":{...}}.
 */
public class UpdateInfo {
  private final String type;
  private final Map<String, Object> params;

  public UpdateInfo(String type, Map<String, Object> params) {
    this.type = type;
    this.params = params;
  }
}

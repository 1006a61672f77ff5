/*
 * Holds configuration properties keyed by name and reads typed values from them; a Builder
 * collects properties into a map that the built instance uses for lookups.
 */
package com.oracle.determinations.hub.model;

import java.util.HashMap;

public class ConfigurationProperties {
  HashMap<String, Property> lookup;

  public static class Builder {
    HashMap<String, Property> lookup = new HashMap<String, Property>();
    Builder() {}
    public Builder add(Property property) {
      // A later property with the same name replaces the earlier one.
      lookup.put(property.getName(), property);
      return this;
    }
    public ConfigurationProperties build() {
      return new ConfigurationProperties(lookup);
    }
  }

  public static Builder builder() { return new Builder(); }

  private ConfigurationProperties(HashMap<String, Property> lookup) {
    this.lookup = lookup;
  }

  public boolean has(String name) {
    return lookup.containsKey(name);
  }

  public Property get(String name) { return lookup.get(name); }

  /**
   * Each typed getter returns null for an absent name without touching any property.
   */
  public Integer getIntegerProperty(String name) {
    if (!has(name)) return null;

    return lookup.get(name).getIntegerValue();
  }

  public Boolean getBooleanProperty(String name) {
    if (!has(name)) return null;

    return lookup.get(name).getBooleanValue();
  }

  /**
   * Falls back to defaultValue both when the name is absent and when the property gives a null
   * boolean.
   */
  public boolean getBooleanProperty(String name, boolean defaultValue) {
    if (!has(name)) {
      return defaultValue;
    }

    Boolean propertyValue = lookup.get(name).getBooleanValue();
    if (propertyValue == null) {
      return defaultValue;
    }

    return propertyValue;
  }

  public String getStringProperty(String name) {
    if (!has(name)) return null;

    return lookup.get(name).getStringValue();
  }
}

package com.meldavik.vms.rulesMatcher;

import java.util.Objects;
import java.util.Optional;

/**
 * A situation type, with the kind of resource its events name in a property and that property's
 * key, when the situation has one (e.g. an alarm input event carrying the alarm input id).
 */
public class SimpleSituation {
  private final String type;
  private final SimpleResourceType serviceType;
  private final String servicePropertyId;

  public SimpleSituation(String type, SimpleResourceType serviceType, String servicePropertyId) {
    this.type = type;
    this.serviceType = serviceType;
    this.servicePropertyId = servicePropertyId;
  }

  public String getType() {
    return type;
  }

  public Optional<SimpleResourceType> getServiceType() {
    return Optional.ofNullable(serviceType);
  }

  public Optional<String> getServicePropertyId() {
    return Optional.ofNullable(servicePropertyId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, serviceType, servicePropertyId);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    SimpleSituation other = (SimpleSituation) obj;
    return Objects.equals(type, other.type) && serviceType == other.serviceType
        && Objects.equals(servicePropertyId, other.servicePropertyId);
  }

  @Override
  public String toString() {
    return "SimpleSituation [type=" + type + ", serviceType=" + serviceType
        + ", servicePropertyId=" + servicePropertyId + "]";
  }
}

package com.meldavik.vms.licensing;

import java.util.Optional;
import java.util.Set;

/**
 * An installed licence, or a pending one that holds only its capability request so far.
 */
interface License {

  String getId();

  String getActivationId();

  boolean isPending();

  /**
   * The capability request sent for this activation, if one was made here.
   */
  Optional<byte[]> getRequestBinary();

  Optional<byte[]> getLicenseBinary();

  Set<Feature> getFeatures();

  int getRequestedCount();
}

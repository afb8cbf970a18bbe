package com.meldavik.vms.business.api;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Cardinality;

/**
 * Allows business layer logic to run tasks on startup for installation or upgrade.
 */
@Cardinality(multiple = true)
public interface RunOnce {
  /**
   * Receives the product information from before the upgrade, so a task can tell what it is
   * upgrading from.
   */
  void runTask(ProductInformation oldInfo, DataStore dataStore) throws Exception;

  String getActionName();

  HowOften howOftenToRun();

  enum HowOften {
    /**
     * Run once on this server.
     */
    ONCE,

    /**
     * Run every startup on this server
     */
    ONCE_PER_STARTUP,

    /**
     * Run once cluster-wide on the last server in the cluster to finish upgrading.
     */
    ON_LAST_SERVER_IN_CLUSTER,

    /**
     * Run on startup, but only if the version this server has been upgraded to is
     * identical to the version the server upgraded to in the latest version installation.
     */
    EACH_STARTUP_IF_VERSION_CONSISTENT
  }

  /* Run this task before (lower value) and after (higher value) other tasks. Run order
   * of tasks with equal order number is not defined.
   * Returns a double to avoid having to know details of other Runnables. If a task has a
   * component like the model installer and an Impl that needs to run before it but not at
   * particular times relative to other RunOnce tasks, you can just set the order value to
   * Integer.MIN_VALUE/2.0 or so to ensure that it runs before other tasks.
   */
  default double getExecutionOrder() {
    // By default a task runs last; return a lower value to run earlier. Integer.MIN_VALUE/2.0
    // stays far from the limits of int.
    return (double) Integer.MAX_VALUE;
  }
  // Ex: Integer.MIN_VALUE/2.0 to be safe from any risk of accidentally overflowing.

}

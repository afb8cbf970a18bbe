package com.meldavik.vms.business.api;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Cardinality;

/**
 * Defines an interface by which a run-once action can be implemented
 * and executed.
 */
@Cardinality(multiple=true)
public interface RunOnce {


    /**
     * ONCE is keyed to the database, so an action run once stays done across restarts and servers.
     * ONCE_PER_STARTUP runs again on every cluster start.
     */
    public enum HowOften {
        ONCE(),                     // Run once per installation in the same database
        ONCE_PER_STARTUP(),         // Run once per cluster startup
        ON_LAST_SERVER_IN_CLUSTER() // Run once, as compute instances are shutdown, on the last one
    }

    /**
     * Runs the run-once action.
     *
     * @param productInformation
     * @param dataStore
     * @throws Exception if an exception occurred while running the action.
     */
    public void runTask(ProductInformation productInformation,DataStore dataStore) throws Exception;

    /**
     * Standard action name to assist in logging
     *
     * @return - descriptive name of action. Note: No spaces allowed in action name
     */
    public String getActionName();

    /**
     * Number of times this should be run
     *
     * @return enum indicating how often it should run
     */
    public HowOften howOftenToRun();

    /**
     * Allow a RunOnce action to specify it's position in the action list  This
     * value is not UNIQUE. A RunOnce action will execute before another RunOnce
     * action of a higher value. For example, an action that returns 10.9 will run
     * before an action that returns 11.0.
     *
     * @return - the numeric order of execution, default Integer.MAX_VALUE
     */
    public default double getExecutionOrder() {
        // The int is widened to 2147483647.0. Any action that sets a smaller order runs before
        // defaults, and actions with equal orders have no order defined by this value.
        return Integer.MAX_VALUE;
    }
}

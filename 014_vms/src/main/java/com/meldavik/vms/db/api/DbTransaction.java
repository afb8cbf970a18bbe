package com.meldavik.vms.db.api;

import com.meldavik.vms.util.Resource;

public interface DbTransaction extends Resource {

    /**
     * Records any changes to persistent storage if applicable.
     */
    void commit();

    /**
     * Closes this resource, relinquishing any underlying resources.
     */
    void close();

    /**
     * Commits the transaction and closes the resource
     */
    default void commitAndClose() {
        // The commit happens before the close. If commit throws, close is never reached.
        commit();
        close();
    }

}

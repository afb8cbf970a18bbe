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
     * Counts one more block begun on this thread inside this one. The transaction ends only when
     * the outermost block is closed.
     */
    void nest();

    /**
     * Writes the changes made so far in this transaction to the database, without committing them.
     */
    void flush();

    /**
     * Commits the transaction and closes the resource
     */
    default void commitAndClose() {
        // The commit happens before the close. If commit throws, close is never reached.
        commit();
        close();
    }

}

/*
 * Transaction handle for try-with-resources whose close() throws no checked exception.
 */
package com.meldavik.vms.db;

import com.meldavik.vms.db.api.DataStoreException;

interface TransactionWrapper extends AutoCloseable {
    void commit() throws DataStoreException;

    @Override
    void close();
}

/*
 * Builds and starts a new PostgreSQL database provider for the pgsql schema on each call to get,
 * then waits for the provider's schema check to pass.
 */
package com.meldavik.vms.ds.migration;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.meldavik.vms.db.api.DatabaseProvider;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.db.jpa.pgsql.PGDatabaseProvider;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.Timer;

import java.util.concurrent.TimeUnit;

/**
 * Supplies a PostgreSQL database provider bound to the "pgsql" schema.
 */
// The migration wizard binds this itself; the programs run it only with the ds-migration feature.
@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "ds-migration")
public class VxDatabaseProvider implements Provider<DatabaseProvider> {
    private SchemaProvider schema;

    @Inject
    public VxDatabaseProvider(@Named("pgsql") SchemaProvider schema) {
        this.schema = schema;
    }

    @Override
    public PGDatabaseProvider get() {
        PGDatabaseProvider databaseProvider = new PGDatabaseProvider();
        databaseProvider.bindSchemaProvider(schema);
        try {
            databaseProvider.start();
            boolean initialized = false;
            Timer timer = Timer.createStarted(1, TimeUnit.MINUTES);
            while (!initialized && !timer.hasExpired()) {
                try {
                    databaseProvider.checkSchema();
                    initialized = true;
                }
                catch (Exception ex) {
                    // A failed schema check is swallowed and retried after five seconds, so one
                    // minute allows at most about twelve tries.
                    SleepUtil.sleepForSeconds(5);
                }
            }
        }
        catch (Exception e) {
            throw new IllegalStateException("Failed to start database provider", e);
        }

        return databaseProvider;
    }
}

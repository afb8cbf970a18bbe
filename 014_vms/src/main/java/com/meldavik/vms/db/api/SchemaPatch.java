package com.meldavik.vms.db.api;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One named change to the database schema, applied once on an open connection by the database
 * provider when the schema is brought up to date.
 */
public interface SchemaPatch {

    public void apply(Connection connection) throws SQLException;
}

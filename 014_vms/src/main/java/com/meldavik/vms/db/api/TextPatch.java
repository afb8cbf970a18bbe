/*
 * Applies a schema change by running its stored SQL text as one statement on the given connection;
 * the statement is closed even if execution throws.
 */
package com.meldavik.vms.db.api;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class TextPatch implements SchemaPatch {

    private final String patch;
    
    public TextPatch(String patch) {
        this.patch = patch;
    }
    
    @Override
    public void apply(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(patch);
        } 
    }

}

/*
 * Gives every site row a random UUID string in a new id column, then makes that column required
 * and unique. The column starts nullable so that it can be added to a table that already has rows.
 * The constraints are applied only after every row has been filled.
 */
package com.meldavik.vms.pelcotools.db.patches;

import com.meldavik.vms.db.api.SchemaPatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddSiteIdPatch implements SchemaPatch {
    private static final Logger LOG = LoggerFactory.getLogger(AddSiteIdPatch.class);

    @Override
    public void apply(Connection connection) throws SQLException {
        LOG.info("Adding id to Site table");

        try (Statement stmt = connection.createStatement()) {
            // VARCHAR(128) leaves room for the 36-character UUID text.
            stmt.executeUpdate("ALTER TABLE site ADD COLUMN id VARCHAR(128)");

            try (ResultSet rs = stmt.executeQuery("SELECT site_id FROM site");
                 PreparedStatement prep = connection.prepareStatement("UPDATE site SET id = ? WHERE site_id = ?")) {

                // Each row gets its own UUID, so the unique constraint at the end holds. On an
                // empty table the loop does nothing and the constraints still apply.
                while (rs.next()) {
                    long id = rs.getLong(1);
                    prep.setString(1, UUID.randomUUID().toString());
                    prep.setLong(2, id);
                    prep.executeUpdate();
                }

            }
            // This runs after the loop because, before it, the existing rows would still hold
            // null.
            stmt.executeUpdate("ALTER TABLE site ALTER COLUMN id SET NOT NULL");
            stmt.executeUpdate("ALTER TABLE site ADD CONSTRAINT site_id_uniq UNIQUE (id)");
        }
    }
}

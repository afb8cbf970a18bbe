/*
 * Makes sure the site table has a non-null warn_invalid_cert column and no invalid_cert_warning
 * column. It copies values from the old column when it creates the new one. It first reads the
 * table's current columns, so each step runs only when needed and a second run changes nothing.
 */
package com.meldavik.vms.pelcotools.db.patches;

import com.meldavik.vms.db.api.SchemaPatch;
import com.meldavik.vms.util.collections.CaseInsensitiveMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixSiteCertWarning implements SchemaPatch {
    private static final Logger LOG = LoggerFactory.getLogger(FixSiteCertWarning.class);

    @Override
    public void apply(Connection connection) throws SQLException {
        LOG.info("Adding id to Site table");

        try (Statement stmt = connection.createStatement()) {
            // The set ignores case, because the metadata returns column names as the database
            // stores them, usually upper case, while the checks below use lower case.
            Set<String> columnNames = CaseInsensitiveMap.newSet();
            try (ResultSet rs = connection.getMetaData().getColumns(null, null, "SITE", null)) {
                while (rs.next()) {
                    columnNames.add(rs.getString("COLUMN_NAME"));
                }
            }

            if (!columnNames.contains("warn_invalid_cert")) {
                // With DEFAULT FALSE NOT NULL, existing rows receive false. Below, that value is
                // replaced only when the old column exists to copy from.
                stmt.executeUpdate("ALTER TABLE site ADD COLUMN warn_invalid_cert BOOLEAN DEFAULT FALSE NOT NULL");

                // For example, a site whose invalid_cert_warning is true ends up with
                // warn_invalid_cert true. When the new column already existed, nothing is copied.
                if (columnNames.contains("invalid_cert_warning")) {
                    try (ResultSet rs = stmt.executeQuery("SELECT site_id, invalid_cert_warning FROM site");
                         PreparedStatement prep = connection.prepareStatement("UPDATE site SET warn_invalid_cert = ? WHERE site_id = ?")) {

                        while (rs.next()) {
                            prep.setBoolean(1, rs.getBoolean(2));
                            prep.setInt(2, rs.getInt(1));
                            prep.executeUpdate();
                        }
                    }
                }
            }

            // This check uses the column list read before any change, so the old column is dropped
            // whether or not this run created the new one.
            if (columnNames.contains("invalid_cert_warning")) {
                stmt.executeUpdate("ALTER TABLE site DROP COLUMN invalid_cert_warning");
            }

        }
    }
}

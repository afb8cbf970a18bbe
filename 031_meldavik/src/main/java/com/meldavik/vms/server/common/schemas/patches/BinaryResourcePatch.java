/*
 * Schema patch that moves binary resource contents from files on disk into a new BYTEA column of
 * binary_resource. For each row it reads the file, stores the bytes, cuts the path to the bare
 * file name and deletes the file. Rows whose file cannot be read are removed before the column is
 * made NOT NULL and path is renamed to filename.
 */
package com.meldavik.vms.server.common.schemas.patches;

import com.meldavik.vms.db.api.SchemaPatch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryResourcePatch implements SchemaPatch {
    private static final Logger LOG = LoggerFactory.getLogger(BinaryResourcePatch.class);

    @Override
    public void apply(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("ALTER TABLE binary_resource ADD COLUMN data BYTEA");

            try (ResultSet rs = stmt.executeQuery("SELECT binary_resource_id, path FROM binary_resource")) {
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE binary_resource SET data = ? , path = ? WHERE binary_resource_id = ?")) {

                    // Move each file's content into the row and keep only its file name
                    while (rs.next()) {
                        Path path = Paths.get(rs.getString(2));

                        try {
                            // The file is deleted only after its row update succeeds; an
                            // IOException is logged and leaves data NULL, while an SQLException
                            // aborts the whole patch.
                            byte[] data = Files.readAllBytes(path);
                            update.setBytes(1, data);
                            // Only the last path element is kept, e.g. /srv/res/logo.png becomes
                            // logo.png.
                            update.setString(2, path.getFileName().toString());
                            update.setInt(3, rs.getInt(1));
                            update.executeUpdate();
                            Files.deleteIfExists(path);
                        } catch (IOException ex) {
                            LOG.warn("Failed to import {} into the database", path, ex);
                        }
                    }
                }
            }

            // This has to run before the NOT NULL step, which would otherwise fail on rows whose
            // file could not be imported.
            stmt.executeUpdate("DELETE FROM binary_resource WHERE data IS NULL");
            stmt.executeUpdate("ALTER TABLE binary_resource ALTER COLUMN data SET NOT NULL");
            stmt.executeUpdate("ALTER TABLE binary_resource RENAME COLUMN path TO filename");
        }
    }
}

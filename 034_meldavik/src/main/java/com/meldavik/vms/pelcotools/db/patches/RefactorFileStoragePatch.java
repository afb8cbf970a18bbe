/*
 * Moves every non-null BLOB in the file table out to its own file on disk and records that file's
 * location in a new path column. Once all rows have been moved, it drops the contents column. Each
 * migrated row has its contents set to null in the same update that sets its path.
 */
package com.meldavik.vms.pelcotools.db.patches;

import com.meldavik.vms.db.api.SchemaPatch;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefactorFileStoragePatch implements SchemaPatch {
    private static final Logger LOG = LoggerFactory.getLogger(RefactorFileStoragePatch.class);
    /**
     * The files go in a files/migrated directory placed beside the static config directory.
     */
    private static final Path STORAGE_DIR = ConfigUtil.STATIC_CONFIG_DIRECTORY.resolveSibling("files/migrated");

    @Override
    public void apply(Connection connection) throws SQLException {
        // The result of mkdirs is ignored. If the directory cannot be created,
        // Files.newOutputStream fails below, and the IOException handler stops the migration.
        STORAGE_DIR.toFile().mkdirs();
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("ALTER TABLE file ADD COLUMN path VARCHAR(1024);");

            // Rows whose contents are already null are skipped. They keep a null path.
            try (ResultSet rs = stmt.executeQuery("SELECT file_id, contents FROM file WHERE contents IS NOT NULL");
                 PreparedStatement prep = connection.prepareStatement("UPDATE file SET contents = null, path = ? WHERE file_id = ?")) {
                while (rs.next()) {
                    long id = rs.getLong(1);
                    Blob contents = rs.getBlob(2);

                    // Each file gets a random UUID name, so two rows never write to the same file.
                    Path path = STORAGE_DIR.resolve(UUID.randomUUID().toString());
                    try (OutputStream out = Files.newOutputStream(path);
                         InputStream in = contents.getBinaryStream()) {

                        // The copy finishes and both streams close before the row is updated, so a
                        // row points to its file only once that file has been fully written.
                        IOUtils.copy(in, out);
                    }

                    prep.setString(1, path.toString());
                    prep.setLong(2, id);
                    prep.executeUpdate();
                }
            } catch (IOException ex) {
                // The contents column is kept, so the rows not migrated keep their data.
                LOG.warn("Failed to migrate files table. Contents column kept", ex);
                return;
            }

            // This runs only when the loop finished without an IOException. A SQLException thrown
            // earlier propagates out of apply instead.
            stmt.executeUpdate("ALTER TABLE file DROP COLUMN contents");
        }
    }
}

/*
 * Schema patch that rewrites the status and status_reason columns of db_backup from stored enum
 * ordinals to enum constant names. Each row is read, its ordinals are mapped to constants, and the
 * names are written back by primary key.
 */
package com.meldavik.vms.server.common.schemas.patches;

import com.meldavik.vms.db.api.SchemaPatch;
import com.meldavik.vms.serenity.types.BackupStatusEnum;
import com.meldavik.vms.serenity.types.BackupStatusReasonEnum;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbBackupEnumsPatch implements SchemaPatch {
    private static final Logger LOG = LoggerFactory.getLogger(DbBackupEnumsPatch.class);

    @Override
    public void apply(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            try (ResultSet rs = stmt.executeQuery("SELECT db_backup_id, status, status_reason FROM db_backup")) {
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE db_backup SET status = ? , status_reason = ? WHERE db_backup_id = ?")) {

                    // Rewrite stored enum ordinals as enum names
                    while (rs.next()) {
                        long pk = rs.getLong(1);
                        int statusOrdinal = rs.getInt(2);
                        // getInt returns 0 for SQL NULL, so wasNull must be read right after this
                        // call to tell a NULL reason apart from ordinal 0.
                        int reasonOrdinalOrZero = rs.getInt(3);
                        boolean reasonWasNull = rs.wasNull();

                        // An ordinal with no matching constant falls back to UNKNOWN; a NULL
                        // status reads as 0 and is mapped as ordinal 0.
                        BackupStatusEnum status = EnumUtil
                                .toEnum(BackupStatusEnum.class, statusOrdinal)
                                .orElse(BackupStatusEnum.UNKNOWN);

                        // A NULL or unmatched reason is written back as NULL.
                        BackupStatusReasonEnum reason = reasonWasNull ? null :
                                EnumUtil.toEnum(BackupStatusReasonEnum.class, reasonOrdinalOrZero)
                                        .orElse(null);

                        try {
                            update.setString(1, status.name());
                            update.setString(2, reason == null ? null : reason.name());
                            update.setLong(3, pk);
                            update.executeUpdate();
                        } catch (SQLException ex) {
                            LOG.warn("Failed to update status {} ", pk);
                        }
                    }
                }
            }
        }
    }
}

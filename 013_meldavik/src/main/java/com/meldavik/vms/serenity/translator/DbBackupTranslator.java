package com.meldavik.vms.serenity.translator;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.config.DbOpsHandler;
import com.meldavik.vms.serenity.types.BackupStatusEnum;
import com.meldavik.vms.serenity.types.DbBackup;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.DbBackupInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

/**
 * Translates stored database backup records into DbBackup resources, with links that depend on the
 * backup's status and on the product type.
 */
@Component
public class DbBackupTranslator extends TranslatorBase {

    private Authorization auth;
    private ProductInformation productInformation;

    @Inject
    public DbBackupTranslator(Authorization auth, ProductInformation productInformation) {
        super(ResourceTypeEnum.DB_BACKUP);
        this.auth = auth;
        this.productInformation = productInformation;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    /**
     * Optional completion time and status reason become null in the resource when absent. The
     * system id comes from SystemIdProvider rather than from the record.
     */
    public DbBackup translate(DbBackupInfo backupInfo) {
        return DbBackup.builder()
            .id(backupInfo.getId())
            .lastModified(backupInfo.getLastModified())
            .completed(backupInfo.getCompleted().orElse(null))
            .initiated(backupInfo.getInitiated())
            .status(backupInfo.getStatus())
            .statusReason(backupInfo.getStatusReason().orElse(null))
            .systemId(SystemIdProvider.getSystemId())
            .addLinks(getFilteredLinks(backupInfo))
            .build();
    }

    public Map<SerenityRelationEnum, URI> getFilteredLinks(DbBackupInfo backupInfo) {
        String id = backupInfo.getId();
        LinkBuilder builder = new LinkBuilder(backupInfo, id, Optional.empty());

        // The self link and the delete link use the same backup URI; only the relation differs.
        builder.addOwnLink(SerenityRelationEnum.SELF, DbOpsHandler.buildDbBackupLink(id));
        builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, DbOpsHandler.buildDbBackupLink(id));

        // Restore is offered only for successful backups on products other than VXCORE
        if (backupInfo.getStatus() == BackupStatusEnum.SUCCESSFUL
                && productInformation.getProductType() != ProductInformation.ProductType.VXCORE) {
            builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_RESTORE, DbOpsHandler.buildRestoreLink(id));
        }

        return builder.build();
    }
}

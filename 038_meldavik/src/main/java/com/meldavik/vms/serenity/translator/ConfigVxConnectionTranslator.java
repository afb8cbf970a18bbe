/*
 * Turns a stored connection configuration into a response object with a self link plus action
 * links chosen by the connection status, so a client is offered only the transitions that fit that
 * status. Each link URI comes from a static method on the handler.
 */
package com.meldavik.vms.serenity.translator;

import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.config.ConfigVxConnectionHandler;
import com.meldavik.vms.serenity.types.ConfigVxConnection;
import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.vxs.db.types.VxConnectionConfigInfo;

public class ConfigVxConnectionTranslator {

    /**
     * Links are added in a fixed order: for example, FAILED yields self, connect and disconnect,
     * while CONNECTED yields self, organization, disconnect and disable.
     */
    public ConfigVxConnection translate(VxConnectionConfigInfo config) {
        ConnectionStatusEnum configStatus = config.getStatus();
        // An absent status reason is passed to the builder as null.
        ConfigVxConnection.Builder builder = ConfigVxConnection.builder()
                .status(configStatus)
                .statusReason(config.getStatusReason().orElse(null))
                .addLinks(SerenityRelationEnum.SELF, ConfigVxConnectionHandler.createUriForVxConnectionConfig());

        // Exactly one of connect or organization is added, whatever the status.
        if (configStatus == ConnectionStatusEnum.DISCONNECTED || configStatus == ConnectionStatusEnum.FAILED) {
            builder.addLinks(ConfigVxConnection.Rel.CONNECT, ConfigVxConnectionHandler.createUriForVxConnectionConnect());
        } else {
            builder.addLinks(ConfigVxConnection.Rel.ORGANIZATION, ConfigVxConnectionHandler.createUriForOrganization());
        }

        // FAILED also passes this test, so it offers both connect and disconnect.
        if (configStatus != ConnectionStatusEnum.DISCONNECTED) {
            builder.addLinks(ConfigVxConnection.Rel.DISCONNECT, ConfigVxConnectionHandler.createUriForVxConnectionDisconnect());
        }

        if (configStatus == ConnectionStatusEnum.DISABLED) {
            builder.addLinks(ConfigVxConnection.Rel.ENABLE, ConfigVxConnectionHandler.createUriForVxConnectionEnable());
        }

        // DISABLED_REMOTELY is offered disable here, while DISABLED gets enable above.
        if (configStatus == ConnectionStatusEnum.CONNECTED || configStatus == ConnectionStatusEnum.DISABLED_REMOTELY) {
            builder.addLinks(ConfigVxConnection.Rel.DISABLE, ConfigVxConnectionHandler.createUriForVxConnectionDisable());
        }

        return builder.build();
    }
}

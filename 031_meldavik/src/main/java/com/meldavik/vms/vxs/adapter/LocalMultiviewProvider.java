/*
 * Reports which users are currently viewing a data source. It scans every media client session
 * held by the session manager and keeps those whose source id matches and that have a user. It
 * then collects their run-as users, parsed into Upn values.
 */
package com.meldavik.vms.vxs.adapter;

import com.google.inject.Inject;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.media.access.api.MediaClientSession;
import com.meldavik.vms.serenity.handler.ui.MultiviewHandler;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.session.management.api.SessionManager;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class LocalMultiviewProvider implements MultiviewHandler.MultiviewProvider {
    private static final Logger LOG = LoggerFactory.getLogger(LocalMultiviewProvider.class);

    private SessionManager sessionManager;

    @Inject
    public LocalMultiviewProvider(final SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public Set<Upn> getUsersViewingDataSource(final String dataSourceId) {
        // The result is empty when no matching session has both a user and a run-as user.
        LOG.debug("Providing multiview for {}", dataSourceId);

        // Sessions without a user are filtered out. Sessions that have a user but no run-as user
        // are skipped. The set removes duplicate
        // viewers.
        return sessionManager.getSessionsOfType(MediaClientSession.class).stream()
                .filter(mcs -> mcs.getDataSourceId().equals(dataSourceId) && mcs.getUser().isPresent()).map(MediaClientSession::getRunAsUser)
                .filter(Optional::isPresent).map(Optional::get).map(Upn::parseUpn).collect(Collectors.toSet());
    }

}

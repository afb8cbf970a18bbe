/*
 * Answers which users are currently viewing a given data source. View sessions come from the
 * injected MultiviewProvider; their UPNs are grouped by domain and turned into one OR query over
 * stored UserInfo records, run inside a read-only data store block. The matching records are
 * translated into the response's user info, and the response gets a self link. READ permission on
 * the data source is checked before any lookup, and all four bind methods must have run before
 * requests arrive.
 */
package com.meldavik.vms.serenity.handler.ui;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.user.UserTranslator;
import com.meldavik.vms.serenity.types.Multiview;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.collections.MultimapCollector;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(MultiviewHandler.PATH)
@Authorized(ResourceTypeEnum.MULTIVIEW)
@Produces("application/vnd.meldavik.resource+json")
@Component
public class MultiviewHandler implements RestSingleton {
    static final String PATH = "/system/multiview";
    private static final Logger LOG = LoggerFactory.getLogger(MultiviewHandler.class);

    private MultiviewProvider multiviewProvider;
    private DataStore dataStore;
    private UserTranslator userTranslator;
    private Authorization auth;

    /**
     * Reports the users viewing a data source, each with the system the viewing came from.
     */
    public interface MultiviewProvider {
        /**
         * Returns the view sessions for one data source id; get reads only each session's user
         * UPN.
         */
        Set<StreamViewSession> getUsersViewingDataSource(String dataSourceId);
    }

    @Inject
    public void bindMultiviewProvider(MultiviewProvider multiviewProvider) {
        this.multiviewProvider = multiviewProvider;
    }

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Inject
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindUserTranslator(UserTranslator userTranslator) {
        this.userTranslator = userTranslator;
    }

    /**
     * For example, "cam1" yields /system/multiview/cam1; get uses this as the response's SELF
     * link.
     */
    public static URI createUriForDatasource(String id) {
        return UriBuilder.fromPath(PATH).path("/{data_source_id}")
            .build(id);
    }

    @GET
    @Path("/{data_source_id}")
    public Multiview get(@PathParam("data_source_id") String dataSourceId) {
        // Permission is checked against the bare data source id; the provider is then queried with
        // that id whether or not such a data source exists.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.MULTIVIEW, dataSourceId, CrudOperationEnum.READ));

        LOG.debug("Getting multiview for {}", dataSourceId);
        // Viewers are the users the multiview provider reports for this data source, grouped by
        // UPN domain. A UPN with no domain falls under "".
        Multimap<String, String> usersByDomain = multiviewProvider
            .getUsersViewingDataSource(dataSourceId).stream()
            .map(StreamViewSession::getUserUpn)
            .collect(MultimapCollector.create(u -> u.getDomain().orElse(""), Upn::getUserName));

        Multiview.Builder builder = Multiview.builder();

        // With no viewers the data store is not touched and an empty user list is set, so no query
        // is built.
        if (!usersByDomain.isEmpty()) {
            // try-with-resources closes the read-only block after both the read and the
            // translation have finished.
            try (Resource block = dataStore.beginReadOnlyBlock()) {
                Query<UserInfo> q = Query.or();

                // Users without a domain are matched by the absence of the domain field
                for (String domain : usersByDomain.keySet()) {
                    // For example, viewers alice@corp and bob (no domain) give OR(AND(name in
                    // [alice], domain = corp), AND(name in [bob], domain absent)).
                    q.addOperation(Query.and(UserInfo.Field.NAME.isIn(usersByDomain.get(domain)),
                        domain.isEmpty() ? UserInfo.Field.DOMAIN.doesNotExist() :
                            UserInfo.Field.DOMAIN.isEqualTo(domain)));
                }

                // Viewers with no stored UserInfo record simply do not appear in the result.
                List<UserInfo> allUsers = dataStore.readAll(UserInfo.class, q);

                // Records the translator cannot convert come back empty and are dropped, so the
                // list may be shorter than the set of viewers.
                builder.userInfo(allUsers.stream()
                    .map(userTranslator::translateToInfo)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(ImmutableListCollector.create()));
            }
        } else {
            builder.userInfo(ImmutableList.of());
        }

        builder.addLinks(SerenityRelationEnum.SELF, createUriForDatasource(dataSourceId));

        return builder.build();

    }
}

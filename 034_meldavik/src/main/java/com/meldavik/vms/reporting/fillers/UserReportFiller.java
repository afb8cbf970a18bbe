/*
 * Builds the user report by paging through the users collection, with roles embedded, and writing
 * one row per user that passes the report's USER filter. Before paging, doFill resolves the
 * system-wide password-expiration setting once through the configuration and auth resources. It
 * then passes that setting to every row, where getFieldValue uses it for users without their own
 * expiration date. All other fields are read straight from the user record.
 */
package com.meldavik.vms.reporting.fillers;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.util.SerenityUriBuilder;
import com.meldavik.vms.reporting.util.TimeLocalizationUtil;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.Config;
import com.meldavik.vms.serenity.types.ConfigAuth;
import com.meldavik.vms.serenity.types.PhoneNumber;
import com.meldavik.vms.serenity.types.Role;
import com.meldavik.vms.serenity.types.Roles;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.User;
import com.meldavik.vms.serenity.types.Users;
import com.meldavik.vms.util.collections.CollectionUtils;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserReportFiller extends BaseReportFiller {
    private static final Logger LOG = LoggerFactory.getLogger(UserReportFiller.class);

    public UserReportFiller(ReportWriter reportWriter, SerenityClientBuilder clientBuilder) {
        super(reportWriter, clientBuilder, Report.Type.USER);
    }

    @Override
    public void doFill(Report report, SerenityClient serenityClient, SystemRepresentation systemResource) {
        // A missing users link means the report cannot be produced, so it fails with an
        // IllegalStateException before anything else is requested.
        Optional<URI> nextLink = systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_USERS);
        Preconditions.checkState(nextLink.isPresent(), "User does not have permission to read Users");

        // Empty when no USER filter ids were given, in which case every user is reported.
        Set<String> includedUserIds = getFilterIds(report);

        // Resolved once for the whole report rather than per user; an empty result means the
        // setting could not be reached.
        Optional<Boolean> isPasswordGloballyEnabledOpt = isPasswordExpirationEnabled(serenityClient, systemResource);

        while (nextLink.isPresent()) {
            // Roles are embedded so USER_ROLE_NAMES needs no extra request; the limit is reapplied
            // to every page, including NEXT links.
            URI usersLinkUri = new SerenityUriBuilder(nextLink.get())
                .embed(SerenityRelationEnum.MELDAVIK_REL_ROLES)
                .limit(555)
                .build();

            Users users = serenityClient.requestUri(usersLinkUri).get(Users.class);

            users.getUsers()
                .stream()
                .filter(d -> includedUserIds.isEmpty() || includedUserIds.contains(d.getId()))
                .forEach(user -> writeRow(getData(report.getSelectedFields(), user, isPasswordGloballyEnabledOpt)));

            Optional<CollectionHeader> collectionHeader = users.getCollectionHeader();

            // Paging ends when a page has no collection header or no NEXT link; progress is
            // updated only when a total count is present.
            nextLink = collectionHeader.flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
            collectionHeader.flatMap(CollectionHeader::getTotalItems)
                .ifPresent(t -> report.updateProgress(getProgress(t)));
        }
    }

    /**
     * Follows system → configuration → auth with two requests. It returns empty as soon as either
     * link is missing, and otherwise returns whatever the auth resource reports, which may itself
     * be empty.
     */
    private Optional<Boolean> isPasswordExpirationEnabled(
        SerenityClient serenityClient,
        SystemRepresentation systemResource
    ) {
        Optional<URI> configLinkOpt = systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION);
        if (!configLinkOpt.isPresent()) {
            LOG.debug("Unable to resolve /meldavik/rel/configuration link from system resource");
            return Optional.empty();
        }

        URI configUri = new SerenityUriBuilder(configLinkOpt.get()).build();
        Config config = serenityClient.requestUri(configUri).get(Config.class);

        Optional<URI> configAuthLinkOpt = config.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_AUTH);
        if (!configAuthLinkOpt.isPresent()) {
            LOG.debug("Unable to resolve /meldavik/rel/auth link from config resource");
            return Optional.empty();
        }

        URI configAuthUri = new SerenityUriBuilder(configAuthLinkOpt.get()).build();
        ConfigAuth configAuth = serenityClient.requestUri(configAuthUri).get(ConfigAuth.class);

        return configAuth.isPasswordExpirationEnabled();
    }

    /**
     * Merges the ids of every USER filter into one set, dropping duplicates.
     */
    private Set<String> getFilterIds(Report report) {
        return report.getFilters()
            .stream()
            .filter(rf -> rf.getType() == ReportFilter.Type.USER)
            .flatMap(rf -> rf.getFilterIds().stream())
            .collect(Collectors.toSet());
    }

    private Object[] getData(List<ReportField> reportFields, User user,
                             Optional<Boolean> isExpirationGloballyEnabled) {
        LOG.info("Fetching the User info for user id : {}", user.getId());
        // One value per selected field, kept in the same order as reportFields.
        Object[] values = new Object[reportFields.size()];

        for (int fieldIndex = 0; fieldIndex < reportFields.size(); fieldIndex++) {
            ReportField reportField = reportFields.get(fieldIndex);
            values[fieldIndex] = getFieldValue(user, reportField, isExpirationGloballyEnabled);
        }
        return values;
    }

    private Object getFieldValue(User user, ReportField reportField, Optional<Boolean> isExpirationGloballyEnabled) {

        // Unhandled field types yield an empty string.
        switch (reportField.getType()) {

            case USER_ID:
                return user.getId();

            case USER_EMPLOYEE_ID:
                return user.getEmployeeId().orElse("");

            case USER_NAME:
                return user.getName().toString();

            case USER_FIRST_NAME:
                return user.getFirstName().orElse("");

            case USER_LAST_NAME:
                return user.getLastName().orElse("");

            case USER_PASSWORD_EXPIRATION:
                // A user's own expiration date wins and is formatted. Without one, a globally
                // enabled setting shows "exempt", a disabled one "", and an unresolved setting
                // "unknown".
                if (user.getPasswordExpiration().isPresent()) {
                    return user.getPasswordExpiration().map(TimeLocalizationUtil::formatDateTime).orElse("");
                } else if (isExpirationGloballyEnabled.isPresent()) {
                    return isExpirationGloballyEnabled.get() ? "exempt" : "";
                } else {
                    return "unknown";
                }

            case USER_PHONE_NUMBER:
                // Only the first phone number is reported; no numbers, or a missing list, give "".
                return user.getPhoneNumbers().flatMap(CollectionUtils::firstFrom).map(PhoneNumber::getNumber).orElse("");

            case USER_ROLE_NAMES:
                // Roles come from the embed requested in doFill. When absent, the list is empty
                // and the joined result is "". Names are joined with a bare comma, so roles A and
                // B give "A,B".
                Optional<Roles> roles = Optional.ofNullable(
                    (Roles) user.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_ROLES));
                ImmutableList<Role> rolesList = roles
                    .map(Roles::getRoles)
                    .orElseGet(ImmutableList::of);
                return Joiner.on(",").join(Lists.transform(rolesList, Role::getName));

            case USER_NOTE:
                return user.getNote().orElse("");

            default:
                return "";
        }
    }
}

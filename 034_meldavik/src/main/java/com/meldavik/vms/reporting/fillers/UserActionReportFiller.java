/*
 * Builds the user-action report from the event collection, newest first, writing one row per event
 * that passes both a server-side query filter and a client-side predicate. The user filter is
 * resolved first: ids are turned into user records and then into name strings, and these feed the
 * query built by buildQFilter. If the resulting URI is too long, the names are dropped from the
 * query and matched in memory instead. A device map fetched once up front is passed to every row's
 * field lookup.
 */
package com.meldavik.vms.reporting.fillers;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.util.EventProperties;
import com.meldavik.vms.reporting.util.EventReportUtil;
import com.meldavik.vms.reporting.util.SerenityUriBuilder;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.User;
import com.meldavik.vms.serenity.types.Users;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserActionReportFiller extends BaseReportFiller {
    private static final Logger LOG = LoggerFactory.getLogger(UserActionReportFiller.class);

    public UserActionReportFiller(ReportWriter reportWriter, SerenityClientBuilder clientBuilder) {
        super(reportWriter, clientBuilder, Report.Type.USER_ACTION);
    }

    @Override
    public void doFill(Report report, SerenityClient serenityClient, SystemRepresentation systemResource) {
        LOG.info("Filling event report");
        // A missing devices link throws IllegalStateException before the events permission check
        // runs; the query restricts the listing to type=ui devices.
        Optional<URI> devicesLink = systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DEVICES);
        URI devicesUri = new SerenityUriBuilder(devicesLink.orElseThrow(IllegalStateException::new))
            .queryParam("type", "ui")
            .build();

        Map<String, String> deviceMap = EventReportUtil.getDeviceCache(serenityClient, devicesUri);

        Optional<URI> nextLink = systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_EVENTS);
        Preconditions.checkState(nextLink.isPresent(), "User does not have permission to read Events");

        // Resolved user records are needed for their names and domains, because events are matched
        // on source user name rather than on user id.
        List<User> usersFilteredList = getFilteredUsers(serenityClient, systemResource, report.getFilters());
        Set<String> matchingUserNames = getMatchingUserNames(usersFilteredList);
        // True only when a USER filter exists and lists at least one id; only the first USER
        // filter found is considered.
        boolean userFilterSet = report.getFilters()
            .stream()
            .filter(rf -> rf.getType() == ReportFilter.Type.USER)
            .findAny()
            .map(uf -> !uf.getFilterIds().isEmpty())
            .orElse(false);
        // If ids were given but none resolved to a user, the query keeps only the VXS situations
        // branch, so no user-sourced events match.
        Operation<Event> qFilter = (userFilterSet && matchingUserNames.isEmpty())
            ? Event.FieldEnum.SITUATION_TYPE.isIn(EventReportUtil.VXS_SITUATIONS)
            : buildQFilter(matchingUserNames);

        // Default predicate passes everything; it is only narrowed when the names have to be moved
        // out of the URI.
        Predicate<Event> eventFilter = Predicates.alwaysTrue();

        URI eventsUri = new SerenityUriBuilder(nextLink.get())
            .sort("time-desc")
            .report(report)
            .qFilter(qFilter)
            .build();

        // Beyond 1000 characters the URI is rebuilt with an empty name set. The query then only
        // requires that a source user name exists, and the names are checked on the client
        // instead.
        if (eventsUri.toString().length() > 1000) {
            LOG.info("Too many users ({}) are selected, " +
                "the URI is too long. Omitting the user names from the q filter and filtering client side",
                usersFilteredList.size()
            );
            eventsUri = new SerenityUriBuilder(nextLink.get())
                .sort("time-desc")
                .report(report)
                .qFilter(buildQFilter(Collections.emptySet()))
                .build();

            // Applied to every fetched event, including those admitted by the situation-type
            // branch; an event without a source user name maps to null and only passes if the set
            // contains null.
            eventFilter = (e -> matchingUserNames.contains(e.getSourceUserName().orElse(null)));
        }
        // The fully built events URI replaces the original link, so the first iteration requests
        // it and later iterations follow NEXT links.
        nextLink = Optional.of(eventsUri);

        while (nextLink.isPresent()) {
            // The page-size limit is reapplied to every URI, whether it is the first or a NEXT
            // link from the collection header.
            eventsUri = new SerenityUriBuilder(nextLink.get())
                .limit(555)
                .build();
            LOG.debug("Fetching events from {}", eventsUri);

            Events events = serenityClient.requestUri(eventsUri).get(Events.class);

            events
                .getEvents()
                .stream()
                .filter(eventFilter)
                .forEach(e -> writeRow(getData(report.getSelectedFields(), e, deviceMap)));

            Optional<CollectionHeader> collectionHeader = events.getCollectionHeader();

            nextLink = collectionHeader.flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
            collectionHeader.flatMap(CollectionHeader::getTotalItems)
                .ifPresent(t -> report.updateProgress(getProgress(t)));
        }
    }

    /**
     * Returns users whose id appears in the first USER filter. With no such filter, or with an
     * empty id list, it returns an empty list without requesting the users collection.
     */
    private List<User> getFilteredUsers(
        SerenityClient serenityClient,
        SystemRepresentation systemResource,
        List<ReportFilter> reportFilters
    ) {
        List<User> usersFilteredList = new ArrayList<>();
        List<String> userIds = new ArrayList<>();

        reportFilters
            .stream()
            .filter(rf -> rf.getType() == ReportFilter.Type.USER)
            .findAny()
            .ifPresent(uf -> userIds.addAll(uf.getFilterIds()));

        if (!userIds.isEmpty()) {

            Optional<CollectionHeader> collectionHeader;
            // Walks every page of the users collection. The loop ends when a page has no
            // collection header or no NEXT link, because mapping the missing link to null yields
            // an empty Optional.
            for (
                Optional<URI> usersLink = systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_USERS);
                usersLink.isPresent();
                usersLink = collectionHeader.map(ch -> ch
                    .getLinkUri(SerenityRelationEnum.NEXT).orElse(null))
            ) {
                Users users = serenityClient.requestUri(usersLink.get()).get(Users.class);

                users
                    .getUsers()
                    .stream()
                    .filter(u -> userIds.contains(u.getId()))
                    .forEach(usersFilteredList::add);
                collectionHeader = users.getCollectionHeader();

            }

        }
        return usersFilteredList;
    }

    private Object[] getData(
        List<ReportField> reportFields,
        Event event,
        Map<String, String> deviceMap
    ) {

        Object[] values = new Object[reportFields.size()];
        // Event properties are grouped once per event and shared by all field lookups of that row.
        Map<ReportField.Type, EventProperties>
            propertiesCategorisedMap = EventReportUtil.propertiesGroupedByCategory(event);

        for (
            int fieldIndex = 0; fieldIndex < reportFields.size(); fieldIndex++
        ) {
            ReportField reportField = reportFields.get(fieldIndex);
            values[fieldIndex] = EventReportUtil.getFieldValue(event, propertiesCategorisedMap, deviceMap, reportField);
        }
        return values;
    }

    /**
     * Query shape: situation type in VXS_SITUATIONS, OR (source user name condition AND situation
     * type not in SITUATIONS_TO_EXCLUDE). An empty name set weakens the name condition to "source
     * user name exists".
     */
    @SuppressWarnings("unchecked")
    private Operation<Event> buildQFilter(Set<String> matchingNames) {

        Operation<Event> sourceUserNameFilter = Event.FieldEnum.SOURCE_USER_NAME.exists();
        if (!matchingNames.isEmpty()) {
            sourceUserNameFilter = Event.FieldEnum.SOURCE_USER_NAME.isIn(matchingNames);
        }

        return Query.or(
            Event.FieldEnum.SITUATION_TYPE.isIn(EventReportUtil.VXS_SITUATIONS),
            Query.and(
                sourceUserNameFilter,
                Event.FieldEnum.SITUATION_TYPE.isNotIn(EventReportUtil.SITUATIONS_TO_EXCLUDE)
            )
        );
    }

    /**
     * Each user contributes two names: "name@domain" (domain defaulting to LOCAL) and the bare
     * name. For example, user ops with no domain gives {"ops@LOCAL", "ops"}, so events logged in
     * either form match.
     */
    private Set<String> getMatchingUserNames(List<User> usersFilteredList) {
        Set<String> matchingNames = new HashSet<>();
        usersFilteredList.forEach(u -> {
            matchingNames.add(
                String.format(
                    "%s@%s", u.getName(), u.getDomain().orElse("LOCAL")));
            matchingNames.add(u.getName().toString());
        });
        return matchingNames;
    }
}

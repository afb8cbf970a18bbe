/*
 * Holds one report's request settings (type, title, client name, optional time window, filters and
 * fields) along with its mutable run status: a state, a 0 to 100 progress value and the time each
 * state was last entered. The constructor enters EMPTY through setState, so a new report already
 * has progress 100 and an EMPTY timestamp. setState drives progress for most states, and
 * updateProgress can set any value in between.
 */
package com.meldavik.vms.reporting;

import com.google.common.base.Preconditions;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseReport implements Report {

    private static final Logger LOG = LoggerFactory.getLogger(BaseReport.class);

    /**
     * Generated once per instance, so two reports built from identical settings still get
     * different ids.
     */
    private final UUID id = UUID.randomUUID();
    private final Type type;
    private final String title;
    private final String clientName;
    private final Optional<DateTime> start;
    private final Optional<DateTime> end;
    private final List<ReportFilter> filters;
    private final List<ReportField> fields;
    private int progress;
    private State state;
    /**
     * Keyed by state, so re-entering a state overwrites its earlier time and only the latest entry
     * is kept.
     */
    private Map<State, DateTime> stateTransitionTimes; // Map of times when states were set.

    public BaseReport(Type type, String title, String clientName, DateTime start, DateTime end, List<ReportFilter> filters, List<ReportField> fields) {
        this.type = type;
        this.title = title;
        this.clientName = clientName;
        this.start = Optional.ofNullable(start);
        this.end = Optional.ofNullable(end);
        this.filters = filters;
        this.fields = fields;
        this.stateTransitionTimes = new HashMap<>();

        setState(State.EMPTY);
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void setState(State state) {
        this.state = state;
        this.stateTransitionTimes.put(state, DateTime.now());

        // EMPTY, PENDING, FILLED and COMPLETE set progress to 100, and EXPORTING and FILLING set
        // it to 0; any other state, such as FAILED or UNAUTHORIZED, keeps the last value, so a
        // report that fails at 40 still reports 40.
        switch (state) {
            case EMPTY:
            case PENDING:
            case FILLED:
            case COMPLETE:
                this.updateProgress(100);
                break;
            case EXPORTING:
            case FILLING:
                this.updateProgress(0);
                break;
            default:
                break;
        }

        LOG.info("Report {} state is now: {}", getId(), getState());
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void updateProgress(final int progress) {
        // Values outside 0..100, such as 101 or -1, throw IllegalArgumentException before the
        // assignment, so the old progress stays.
        Preconditions.checkArgument((progress >= 0) && (progress <= 100));
        this.progress = progress;
    }

    @Override
    public Optional<DateTime> getStateTransitionTime(State state) {
        // Empty for a state the report has never entered.
        return Optional.ofNullable(stateTransitionTimes.get(state));
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getClientName() {
        return clientName;
    }

    @Override
    public Optional<DateTime> getStart() {
        return start;
    }

    @Override
    public Optional<DateTime> getEnd() {
        return end;
    }

    @Override
    public List<ReportField> getAllFields() {
        return fields;
    }

    @Override
    public List<ReportField> getSelectedFields() {
        // Builds a new list on each call, keeping the order of the fields list and only those
        // whose isSelected returns true.
        return fields.stream().filter(field -> field.isSelected()).collect(Collectors.toList());
    }

    @Override
    public List<ReportFilter> getFilters() {
        return filters;
    }
}

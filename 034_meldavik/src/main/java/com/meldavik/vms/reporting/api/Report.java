package com.meldavik.vms.reporting.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * A report is the entity that a client requests to be generated. A report can
 * be many things in many forms depending on what information they are capable
 * of displaying. Reports will have different fields per type.
 * 
 * 
 */
public interface Report {

    /**
     * 
     * @return Gets a unique identifier for the report.
     */
    UUID getId();

    /**
     * 
     * @return The type of the report that defines fields, site etc
     */
    Type getType();

    /**
     * 
     * @return Gets the current state of the report.
     */
    State getState();

    /**
     * Gets the time a {@link State} transition occurred.
     * 
     * @param state
     * 
     * @return An optional containing the time if a {@link State} transition
     *         occurred.
     */
    Optional<DateTime> getStateTransitionTime(State state);

    /**
     * 
     * @return Gets the progress of a given operation from 0-100.
     */
    int getProgress();

    /**
     * 
     * @param progress
     *            from 0-100.
     */
    void updateProgress(int progress);

    /**
     * 
     * @param state
     *            of the report.
     */
    void setState(State state);

    /**
     * 
     * @return The report title
     */
    String getTitle();

    /**
     * 
     * @return The client name
     */
    String getClientName();

    /**
     * 
     * @return Start time
     */
    Optional<DateTime> getStart();

    /**
     * 
     * @return End time
     */
    Optional<DateTime> getEnd();

    /**
     * 
     * @return Filters that are applied to select specific data for the report.
     */
    List<ReportFilter> getFilters();

    /**
     * Get report fields available for this report. Fields may change for a type
     * depending on user or desired details.
     * 
     * @return All the report fields that are available for this report without
     *         selection.
     */
    List<ReportField> getAllFields();

    /**
     * Get the fields that have been selected for this current or desired
     * generation.
     * 
     * @return The currently selected fields in the order they should be
     *         written.
     */
    List<ReportField> getSelectedFields();

    /**
     * Constants run in the usual processing order, from EMPTY through FILLING and EXPORTING,
     * ending in COMPLETE, FAILED or UNAUTHORIZED.
     */
    public enum State {
        EMPTY,      // The report is completely unpopulated of data and
                    // processing.
        PENDING,    // Report is in a pending state waiting validation, filling,
                    // or exporting.
        FILLING,    // The report is in a filling state (active database
                    // queries)
        FILLED,     // The report has been filled in the DB and is ready for
                    // export.
        EXPORTING,  // The report is currently being exported to a file.
        COMPLETE,   // The report has generated successfully
        FAILED,     // This report generation has failed.
        UNAUTHORIZED
        // This report is not owned by the requesting user and access is not
        // allowed.
    }

    /**
     * Each type is served by its own filler; a filler rejects any report whose type differs from
     * the one it was built for.
     */
    public enum Type {
        CAMERA,
        CAMERA_ROLE_ACCESS,
        DEVICE,
        EVENT,
        RECORDING_GAP,
        ROLE,
        STORAGE,
        SYSTEM,
        USER,
        USER_ACTION
    }

}

/*
 * Represents one node in a tree of report fields, holding a type, a name, a selection flag and a
 * list of child fields. Every constructor chains to the four-argument one. Fields are selected by
 * default and start with an empty mutable child list. getSelectedSubFields filters the direct
 * children by their own flags on each call.
 */
package com.meldavik.vms.reporting;

import com.google.common.base.Preconditions;
import com.meldavik.vms.reporting.api.ReportField;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseReportField implements ReportField {
    private static final Logger LOG = LoggerFactory.getLogger(BaseReportField.class);

    protected Type type;
    protected String name;
    protected boolean selected;
    /**
     * Stored as passed in, not copied, so getAllSubFields hands back this same list and edits to
     * it change the field.
     */
    protected List<ReportField> subFields;

    public BaseReportField(Type type, String name) {
        this(type, name, new ArrayList<>());
    }

    public BaseReportField(Type type, String name, List<ReportField> subFields) {
        this(type, name, true, subFields);
    }

    public BaseReportField(Type type, String name, boolean selected) {
        this(type, name, selected, new ArrayList<>());
    }

    public BaseReportField(Type type, String name, boolean selected, List<ReportField> subFields) {
        // Throws IllegalArgumentException on a null list, which keeps subFields non-null so the
        // stream in getSelectedSubFields needs no null check.
        Preconditions.checkArgument(subFields != null);
        this.type = type;
        this.name = name;
        this.selected = selected;
        this.subFields = subFields;
    }

    @Override
    public Type getType() {
        return this.type;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public List<ReportField> getAllSubFields() {
        return this.subFields;
    }

    @Override
    public List<ReportField> getSelectedSubFields() {
        // Looks only at direct children, so selected children [a, b off] give [a] without touching
        // a's own children.
        return this.subFields.stream().filter(ReportField::isSelected).collect(Collectors.toList());
    }
}

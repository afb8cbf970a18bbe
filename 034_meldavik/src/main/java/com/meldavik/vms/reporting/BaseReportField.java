package com.meldavik.vms.reporting;

import com.google.common.base.Preconditions;
import com.meldavik.vms.reporting.api.ReportField;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Field of a report; sub-fields allow one field to hold nested fields.
 */
public class BaseReportField implements ReportField {
    private static final Logger LOG = LoggerFactory.getLogger(BaseReportField.class);

    protected Type type;
    protected String name;
    protected List<ReportField> subFields;

    public BaseReportField(Type type, String name) {
        // Starts with an empty, mutable sub-field list rather than null.
        this(type, name, new ArrayList<>());
    }

    public BaseReportField(Type type, String name, List<ReportField> subFields) {
        // Null sub-fields are rejected with IllegalArgumentException; an empty list is the way to
        // say none.
        Preconditions.checkArgument(subFields != null);
        this.type = type;
        this.name = name;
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

    @Override public List<ReportField> getSubFields() {
        return this.subFields;
    }
}

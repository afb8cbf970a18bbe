/*
 * Fills a report of one type by paging through entities of type T from a DataStore and writing one
 * row per entity to a ReportWriter. fill counts the matching rows first, then reads pages until an
 * empty one comes back. For each entity it asks the subclass, through processItem and
 * getFieldValue, for one value per selected field. writeRow replaces null values with empty
 * strings, writes the row and raises the shared rowsWritten counter, which getProgress turns into
 * a percentage.
 */
package com.meldavik.vms.pelcotools.reporting.local;

import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.PagingHelper;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFiller;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.util.expressions.Query;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply getFieldValue and usually buildQuery; uniqField is the field counted for
 * progress and handed to the PagingHelper.
 */
public abstract class BaseLocalReportFiller<T extends EntityBase> implements ReportFiller {
    protected static final int PAGE_SIZE = 555;

    private ReportWriter reportWriter;
    /**
     * Counts rows actually written; it is raised only after the writer returns without error, and
     * getProgress is computed from it.
     */
    private int rowsWritten;

    private static final Logger LOG = LoggerFactory.getLogger(BaseLocalReportFiller.class);
    protected DataStore dataStore;
    private ReportTypeEnum reportType;
    private Class<T> entityClass;
    private DbField<T> uniqField;

    protected BaseLocalReportFiller(ReportWriter reportWriter, DataStore dataStore, ReportTypeEnum reportType,
                                    Class<T> entityClass, DbField<T> uniqField) {
        this.reportWriter = reportWriter;
        this.dataStore = dataStore;
        this.reportType = reportType;
        this.entityClass = entityClass;
        this.uniqField = uniqField;
    }

    @Override
    public void fill(Report report) {
        // Rejects a report whose type differs from the type given at construction, so each filler
        // only reads its own entity class.
        Preconditions.checkArgument(report.getType() == this.reportType, "Incorrect filler for report type",
                report.getType());

        Query<T> q = buildQuery(report.getFilters());
        List<T> page;

        LOG.info("Fetching the information and filling report of type {}", report.getType());

        // LOOP READ
        report.updateProgress(0);
        PagingHelper<T> pager = new PagingHelper(this.uniqField, q);

        // The total is taken once, before reading; an empty result counts as 0, which makes
        // getProgress report 0 until the final 100.
        int count = ((Long) dataStore.select(this.uniqField.count(), q).orElse(0L)).intValue();
        // A do-while, so at least one page is read; the loop stops on the first empty page, and
        // pager.update is given every page before the next nextPageQuery.
        do {
            page = dataStore.readAll(this.entityClass, pager.nextPageQuery(PAGE_SIZE));

            for (T item : page) {
                writeRow(processItem(report.getSelectedFields(), item));
                // With 148 rows counted, after the 37th write this reports 37 * 100 / 148 = 25.
                report.updateProgress(getProgress(count));
            }
            pager.update(page);
        } while (!page.isEmpty());

        report.updateProgress(100);
        LOG.info("Filled report type {} with {} rows", report.getType(), rowsWritten);
    }

    protected Object[] processItem(List<ReportField> fields, T item) {
        // Values keep the order of fields, so column i of the row holds selected field i.
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < fields.size(); ++i) {
            ReportField reportField = fields.get(i);
            values[i] = getFieldValue(reportField, item);
        }
        return values;
    };

    protected abstract Object getFieldValue(ReportField reportField, T item);

    protected Query<T> buildQuery(List<ReportFilter> list) {
        // The default ignores the filters and selects every entity.
        return Query.all();
    };

    protected int getProgress(int totalItems) {
        if (totalItems > 0) {
            // Integer division floors the share; the cap holds it at 100 if more rows are written
            // than were counted before reading.
            return Math.min(100, rowsWritten * 100 / totalItems);
        }
        return 0;
    }

    protected int getRowsWritten() {
        return rowsWritten;
    }

    protected void writeRow(Object[] row) {
        // A writer is required; a filler built with null fails here on its first row.
        Preconditions.checkState(this.reportWriter != null);
        try {
            this.reportWriter.writeRow(homogenizeValues(row));
            rowsWritten++;
        } catch (Exception e) {
            // Wraps any writer failure, checked ones included, so it leaves fill unchecked, and
            // the failed row is not counted.
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces nulls in place and returns the same array, so {"cam", null, 5} becomes {"cam", "",
     * 5}; nested lists inside a cell are left as they are.
     */
    protected static Object[] homogenizeValues(Object[] values) {
        for (int i = 0; i < values.length; ++i) {
            Object object = values[i];
            if (object == null) { values[i] = ""; }
        }

        return values;
    }
}

/*
 * Reads every matching entity of one type from the data store in pages and writes one report row
 * per entity, keeping the report's progress percentage current. A subclass supplies the value for
 * each selected column through getFieldValue and may narrow the selection by overriding
 * buildQuery. fill first counts the matches to get a progress denominator, then asks PagingHelper
 * for successive pages keyed on uniqField until a page comes back empty. Each row goes through
 * processItem, then writeRow, which turns nulls into empty strings and bumps rowsWritten, the
 * counter that getProgress divides by the total.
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
import com.meldavik.vms.util.expressions.Query;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralizes typical one-filler-per-report logic.
 * @param <T> entity type as reported on
 */
public abstract class BaseLocalReportFiller<T extends EntityBase> implements ReportFiller {

	/**
	 * Upper bound on entities requested per page query; a page may hold fewer.
	 */
	protected static final int PAGE_SIZE = 555;

	private static final Logger LOG = LoggerFactory.getLogger(BaseLocalReportFiller.class);

	private ReportWriter reportWriter;
	private int rowsWritten;
	private Report.Type reportType;
	protected DataStore dataStore;

	private Class<T> entityClass;
	private DbField<T> uniqField;

	protected BaseLocalReportFiller(ReportWriter reportWriter, DataStore dataStore, Report.Type reportType, Class<T> entityClass, DbField<T> uniqField) {
		this.reportWriter = reportWriter;
		this.dataStore = dataStore;
		this.reportType = reportType;
		this.entityClass = entityClass;
		this.uniqField = uniqField;
	}

	/** Fills given report. Progress is updated appropriately.
	 * Report data is obtained from datastore, and written to supplied report writer.
	 * @param report report instance with which to interact progress-wise
	 */
	public void fill(Report report) {
		// A filler built for one report type refuses any other with an IllegalArgumentException
		// before touching the data store.
		Preconditions.checkArgument(report.getType() == this.reportType, "Incorrect filler for report type", report.getType());

		Query<T> q = buildQuery(report.getFilters());

		LOG.info("Fetching the information and filling report of type {}", report.getType());
		report.updateProgress(0);

		// The pager tracks how far it has read by uniqField; pager.update must see each page
		// before the next nextPageQuery call, or the same page would be read again.
		PagingHelper<T> pager = new PagingHelper(uniqField, q);
		// Total used only for progress; a select that returns nothing counts as zero, which makes
		// getProgress report 0 until the final 100.
		int count = dataStore.select(uniqField.count(), q).orElse(0L).intValue();

		List<T> page;
		// The loop ends only after a read returns an empty page, so the last pass always issues
		// one extra query.
		do {
			page = dataStore.readAll(entityClass, pager.nextPageQuery(PAGE_SIZE));
			for (T item : page) {
				writeRow(processItem(report.getSelectedFields(), item));
				report.updateProgress(getProgress(count));
			}
			pager.update(page);
		} while (!page.isEmpty());

		// Set to 100 at the end whatever the count was, including when no rows matched.
		report.updateProgress(100);
		LOG.info("Filled report type {} with {} rows", report.getType(), rowsWritten);
	}

	protected Object[] processItem(List<ReportField> fields, T item) {
		Object[] values = new Object[fields.size()];
		for (int i=0; i<fields.size(); i++) {
			ReportField reportField = fields.get(i);
			values[i] = getFieldValue(reportField, item);
		}
		return values;
	}

	protected abstract Object getFieldValue(ReportField reportField, T item);

	protected Query<T> buildQuery(List<ReportFilter> filters) {
		return Query.all();
	}

	protected int getProgress(int totalItems) {
		if (totalItems > 0) {
			// Integer percentage, e.g. 37 rows written of 555 gives 3700 / 555 = 6; the cap holds
			// it at 100 if more rows arrive than were counted up front.
			return Math.min(100, rowsWritten*100 / totalItems);
		} else {
			return 0;
		}
	}

	protected int getRowsWritten() { return rowsWritten; }

	/**
	 * The counter rises only after the writer accepts the row; any writer exception is rethrown
	 * unchecked and ends fill.
	 */
	protected void writeRow(Object[] row) {
		Preconditions.checkState(reportWriter != null);
		try {
			reportWriter.writeRow(homogenizeValues(row));
			rowsWritten++;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Changes the given array in place and returns that same array, so callers see the replaced
	 * values.
	 */
	protected static Object[] homogenizeValues(Object[] values) {
		for (int i = 0; i < values.length; i++) {
			Object object = values[i];
			if (object == null) {
				values[i] = "";
			}
		}
		return values;
	}
}

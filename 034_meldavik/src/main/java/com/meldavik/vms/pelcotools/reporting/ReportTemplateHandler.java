/*
 * Turns gRPC report schemas into stored report template records and turns the stored records back
 * into gRPC messages. addTemplate validates the schema and builds a template in memory with its
 * filters, its field tree and an optional schedule, then inserts them all in one read-write
 * transaction. updateReportTemplate loads the existing template inside a transaction and
 * reconciles filters, fields and schedule against the request: it reuses matched records, inserts
 * new ones and removes the ones left unmatched. getReportTemplates reads every template and
 * converts it through ReportUtil. A template's site comes from the site id on its first filter.
 */
package com.meldavik.vms.pelcotools.reporting;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.ReportFieldDBObject;
import com.meldavik.vms.pelcotools.db.types.ReportFilterDBObject;
import com.meldavik.vms.pelcotools.db.types.ReportScheduleDBObject;
import com.meldavik.vms.pelcotools.db.types.ReportTemplateDBObject;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.grpc.ReportField;
import com.meldavik.vms.pelcotools.grpc.ReportFilter;
import com.meldavik.vms.pelcotools.grpc.ReportSchema;
import com.meldavik.vms.pelcotools.grpc.ReportTemplate;
import com.meldavik.vms.pelcotools.grpc.ScheduleInfo;
import com.meldavik.vms.pelcotools.grpc.UpdateReportTemplateRequest;
import com.meldavik.vms.util.StringLocalization;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.expressions.Operation;

import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.rowset.serial.SerialClob;

import org.joda.time.DateTime;

public class ReportTemplateHandler {

	/**
	 * Used for every read and write; updates reuse it for inserts and removes inside the
	 * transaction opened in doReportTemplateUpdate.
	 */
	private DataStore dataStore;

	public ReportTemplateHandler(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	/**
	 * Validation runs first, so getFormat(0) and the first recur value are known to exist; only
	 * the first format is stored. Nothing reaches the store until the final transaction, so a
	 * failure while building leaves no partial template.
	 */
	public ReportTemplateDBObject addTemplate(ReportSchema reportSchema, Optional<ScheduleInfo> scheduleInfo) {
		validateReportTemplate(reportSchema, scheduleInfo);
		ReportTemplateDBObject.Builder reportTemplateDbObjectBuilder = ReportTemplateDBObject.builder()
				.id(UUID.randomUUID().toString()).reportType(reportSchema.getType()).title(reportSchema.getTitle())
				.reportFormat(reportSchema.getFormat(0)).site(getSiteInfoFromReportSchema(reportSchema));

		// Only the seconds part of the start time is used, converted to epoch milliseconds; for
		// example, 90 seconds becomes DateTime(90000).
		if (reportSchema.hasStartTime()) {
			reportTemplateDbObjectBuilder
					.startTime(new DateTime(reportSchema.getStartTime().getSeconds() * 1000));
		}
		if (reportSchema.hasDuration()) {
			reportTemplateDbObjectBuilder.duration(reportSchema.getDuration().getSeconds());
		}

		final ReportTemplateDBObject reportTemplateDbObject = reportTemplateDbObjectBuilder.build();
		List<ReportFilter> reportFilters = reportSchema.getReportFilterList();

		// Each filter's data filter ids are joined with commas into a Clob, so ids ["a","b"] are
		// stored as "a,b". A SQLException from SerialClob is rethrown as IllegalArgumentException.
		reportFilters.stream()
				.map(filter -> {
					try {
						Clob dataFilterIds = new SerialClob(
							Joiner.on(",").join(filter.getDataFilterIdList()).toCharArray());
							return ReportFilterDBObject.builder().id(UUID.randomUUID().toString())
								.type(filter.getType()).dataFilterIds(dataFilterIds).template(reportTemplateDbObject)
								.build();
					} catch (SQLException ex) {
						throw new IllegalArgumentException(ex);
					}
				})
				.forEach(reportTemplateDbObject::addFilters);

		//Add all report fields recursively, starting with top level.
		addReportFieldsToTemplate(reportSchema.getFieldList(), Optional.empty(), reportTemplateDbObject);

		// Only the first recur value is stored. The username and the encrypted password are set
		// only when an export path is present, and are null when not supplied.
		scheduleInfo.ifPresent(schedule -> {
			ReportScheduleDBObject.Builder reportScheduleDBObjectBuilder = ReportScheduleDBObject.builder()
					.id(UUID.randomUUID().toString())
					.scheduledTime(schedule.getScheduleTime())
					//TODO: repeated field, not sure what's correct 
					.recur(schedule.getRecurList().get(0))
					.recurType(schedule.getRecurType())
					.template(reportTemplateDbObject);

			if (schedule.hasExportPath()) {
				reportScheduleDBObjectBuilder
						.exportPath(schedule.getExportPath().getValue());
				reportScheduleDBObjectBuilder.networkPassword(
						schedule.hasNetworkPassword() ? CryptoService.INSTANCE
								.getEncryptedPassword(schedule.getNetworkPassword().getValue()) : null);
				reportScheduleDBObjectBuilder.networkUsername(
						schedule.hasNetworkUsername() ? schedule.getNetworkUsername().getValue() : null);
			}

			reportTemplateDbObject.setSchedule(reportScheduleDBObjectBuilder.build());
		});
		// The template is inserted before its fields, filters and schedule, which all refer to it.
		// Fields are inserted in list order, where each parent comes before its children. If an
		// insert throws, commit is skipped and try-with-resources closes the transaction.
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			dataStore.insert(reportTemplateDbObject);

			reportTemplateDbObject.getFields().forEach(dataStore::insert);
			reportTemplateDbObject.getFilters().forEach(dataStore::insert);
			reportTemplateDbObject.getSchedule().ifPresent(dataStore::insert);
			tx.commit();
		}

		return reportTemplateDbObject;
	}

	/**
	 * Each template becomes a ReportTemplate carrying its id and its rebuilt schema; a schedule is
	 * attached only when the template has one.
	 */
	public List<ReportTemplate> getReportTemplates() {
		List<ReportTemplateDBObject> reportTemplates = dataStore.readAll(ReportTemplateDBObject.class);
		List<ReportTemplate> gRPCReportTemplates = new ArrayList<>();

		reportTemplates.stream()
				.forEach(template -> {
					ReportTemplate.Builder builder = ReportTemplate.newBuilder().setId(template.getId())
							.setReportSchema(ReportUtil.buildProtoFrom(template));

					template.getSchedule().ifPresent(p -> builder.setSchedule(ReportUtil.buildProtoFrom(p)));

					gRPCReportTemplates.add(builder.build());
				});
		return gRPCReportTemplates;
	}

	public ReportTemplateDBObject updateReportTemplate(UpdateReportTemplateRequest request,
			Optional<ScheduleInfo> scheduleInfo) {
		// The schema is validated against the scheduleInfo argument, while the update itself reads
		// the schedule from the request.
		validateReportTemplate(request.getReportSchema(), scheduleInfo);
		return doReportTemplateUpdate(request);
	}

	/**
	 * The template is loaded, changed and reconciled inside one read-write transaction. An unknown
	 * id throws IllegalArgumentException before anything is modified.
	 */
	private ReportTemplateDBObject doReportTemplateUpdate(UpdateReportTemplateRequest request) {
		ReportTemplateDBObject existingTemplate = null;
		ReportSchema reportSchema = request.getReportSchema();

		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			existingTemplate = dataStore.getById(ReportTemplateDBObject.class, request.getId())
					.orElseThrow(() -> new IllegalArgumentException("No such report template"));

			existingTemplate.setTitle(reportSchema.getTitle());
			existingTemplate.setReportType(reportSchema.getType());
			existingTemplate.setReportFormat(reportSchema.getFormat(0));
			// Unlike addTemplate, a start time or duration missing from the request clears the
			// stored value to null.
			existingTemplate.setStartTime(
					(reportSchema.hasStartTime()) ? new DateTime(reportSchema.getStartTime().getSeconds() * 1000)
							: null);
			existingTemplate.setDuration(
					(reportSchema.hasDuration()) ? Long.valueOf(reportSchema.getDuration().getSeconds()) : null);
			existingTemplate.setSite(getSiteInfoFromReportSchema(reportSchema));

			// The existing filters are copied before clearFilters empties the template's list. The
			// copy is the set to match against, and the cleared template receives every filter
			// that is kept or created.
			doReportFiltersUpdate(reportSchema.getReportFilterList(), new ArrayList<>(existingTemplate.getFilters()),
					existingTemplate.clearFilters());

			// Fields are handled the same way: a snapshot of all existing fields at every level,
			// then reconciliation starting from the top level, which has no parent.
			doReportFieldsUpdate(reportSchema.getFieldList(), new ArrayList<>(existingTemplate.getFields()),
					Optional.empty(), existingTemplate.clearFields());

			// A request without a schedule becomes Optional.empty(), which may delete an existing
			// schedule.
			doReportScheduleUpdate(Optional
					.ofNullable((request.hasSchedule()) ? request.getSchedule() : null),
					existingTemplate);

			tx.commit();
		}

		return existingTemplate;
	}

	private void doReportScheduleUpdate(Optional<ScheduleInfo> schedule,
			ReportTemplateDBObject existingTemplate) {

		// Chooses one of three cases by comparing the requested schedule with the stored one:
		// delete it, create it, or update it in place. When neither exists, the last branch does
		// nothing.
		if (!schedule.isPresent() && existingTemplate.getSchedule().isPresent()) {
			// Scheduling was removed, delete ReportSchedule
			dataStore.removeById(ReportScheduleDBObject.class, existingTemplate.getSchedule().get().getId());
		} else if (schedule.isPresent() && !existingTemplate.getSchedule().isPresent()) {
			// Scheduling was added
			ScheduleInfo scheduleInfo = schedule.get();
			// A new schedule is built the same way as in addTemplate and is inserted inside the
			// caller's open transaction.
			ReportScheduleDBObject.Builder scheduleDBObjectBuilder = ReportScheduleDBObject.builder()
					.id(UUID.randomUUID().toString())
					.scheduledTime(scheduleInfo.getScheduleTime())
					// TODO: repeated field, not sure what's correct
					.recur(scheduleInfo.getRecurList().get(0))
					.recurType(scheduleInfo.getRecurType())
					.template(existingTemplate);

			if (scheduleInfo.hasExportPath()) {
				scheduleDBObjectBuilder
						.exportPath(scheduleInfo.getExportPath().getValue());
				scheduleDBObjectBuilder.networkPassword(
						scheduleInfo.hasNetworkPassword() ? CryptoService.INSTANCE
								.getEncryptedPassword(scheduleInfo.getNetworkPassword().getValue()) : null);
				scheduleDBObjectBuilder.networkUsername(
						scheduleInfo.hasNetworkUsername() ? scheduleInfo.getNetworkUsername().getValue() : null);
			}

			ReportScheduleDBObject scheduleDBObject = scheduleDBObjectBuilder.build();
			existingTemplate.setSchedule(scheduleDBObject);
			dataStore.insert(scheduleDBObject);
		} else {
			// Update report schedule
			existingTemplate.getSchedule().ifPresent(p -> {
				schedule.ifPresent(si -> {
					ScheduleInfo scheduleInfo = si;

					p.setRecur(scheduleInfo.getRecurList().get(0));
					p.setRecurType(scheduleInfo.getRecurType());
					p.setScheduledTime(scheduleInfo.getScheduleTime());

					if (scheduleInfo.hasExportPath()) {
						p.setExportPath(scheduleInfo.getExportPath().getValue());

						// If a username is given without a password, the stored encrypted password
						// is kept. If no username is given, both credentials are cleared.
						if (scheduleInfo.hasNetworkUsername()) {
							p.setNetworkUsername(scheduleInfo.getNetworkUsername().getValue());

							if (scheduleInfo.hasNetworkPassword()) {
								p.setNetworkPassword(CryptoService.INSTANCE
										.getEncryptedPassword(scheduleInfo.getNetworkPassword().getValue()));
							}
						} else {
							p.setNetworkPassword(null);
							p.setNetworkUsername(null);
						}
					} else {
						// Without an export path, the path and both credentials are cleared.
						p.setExportPath(null);
						p.setNetworkPassword(null);
						p.setNetworkUsername(null);
					}
				});

			});

		}
	}

	/**
	 * Filters are matched by type. Each match is taken out of existingReportFilters, so whatever
	 * remains after the loop belongs to no requested type and is removed. If several stored
	 * filters share a type, findAny picks any one of them.
	 */
	private void doReportFiltersUpdate(List<ReportFilter> reportFilterList,
			List<ReportFilterDBObject> existingReportFilters, ReportTemplateDBObject reportTemplateDbObject) {

		reportFilterList.forEach(filter -> {
			try {
				Optional<ReportFilterDBObject> reportFilter = existingReportFilters.stream()
						.filter(rf -> filter.getType().equals(rf.getType())).findAny();

				Clob dataFilterIds = new SerialClob(
						Joiner.on(",").join(filter.getDataFilterIdList()).toCharArray());

				if (reportFilter.isPresent()) {
					// Found a match, update
					reportFilter.get().setDataFilterIds(dataFilterIds);
					reportTemplateDbObject.addFilters(reportFilter.get());
					existingReportFilters.remove(reportFilter.get());
				} else {
					// Add new filter
					ReportFilterDBObject newFilterDbObject = ReportFilterDBObject.builder()
							.id(UUID.randomUUID().toString())
							.type(filter.getType())
							.dataFilterIds(dataFilterIds)
							.template(reportTemplateDbObject)
							.build();

					reportTemplateDbObject.addFilters(newFilterDbObject);
					// New filters are inserted immediately, inside the transaction opened by
					// doReportTemplateUpdate.
					dataStore.insert(newFilterDbObject);
				}
			} catch (SQLException ex) {
				throw new IllegalArgumentException(ex);
			}

		});

		// Remove obsolete filters
		existingReportFilters.forEach(dataStore::remove);
	}

	/**
	 * Three rules: at least one format; at least one filter unless the schema is local; and, when
	 * a schedule is given, at least one recur value. Each failure throws IllegalArgumentException.
	 */
	private void validateReportTemplate(ReportSchema reportSchema, Optional<ScheduleInfo> scheduleInfo) {
		Preconditions.checkArgument(!reportSchema.getFormatList().isEmpty(),
				"The template should have at least one format specified");
		Preconditions.checkArgument(reportSchema.getLocal() || !reportSchema.getReportFilterList().isEmpty(),
				"The template should have at least one filter to save the site info of the Vx System to connect");
		scheduleInfo.ifPresent(p -> Preconditions.checkArgument(!(p.getRecurList().isEmpty()),
				"Report schedule information missing recur value"));
	}

	/**
	 * Only the first filter is consulted. With no filters, or no site id on the first one, the
	 * result is null.
	 */
	private SiteDbObject getSiteInfoFromReportSchema(ReportSchema reportSchema) {
		ReportFilter reportFilter = CollectionUtils
				.firstFrom(reportSchema.getReportFilterList())
				.orElse(null);

		if (reportFilter != null && reportFilter.hasSiteId()) {
			// The site id string is parsed as a long, so a non-numeric value throws
			// NumberFormatException; an unknown site throws IllegalArgumentException.
			return dataStore.readOne(SiteDbObject.class,
					(Operation<SiteDbObject>) SiteDbObject.Field.SITE_ID.isEqualTo(Long.parseLong(reportFilter.getSiteId().getValue())))
				.orElseThrow(() -> new IllegalArgumentException("Site does not exists"));
		}

		return null;
	}

	/**
	 * Updates report fields recursively
	 * 
	 * @param gRPCReportFields      gRPC report fields
	 * @param currentReportFields   Existing ReportFieldDBObject list
	 * @param parentField           Optional of the parent field
	 * @param reportTemplateDbObject ReportTemplateDBObject
	 */
	private void doReportFieldsUpdate(List<ReportField> gRPCReportFields, List<ReportFieldDBObject> currentReportFields,
			Optional<ReportFieldDBObject> parentField, ReportTemplateDBObject reportTemplateDbObject) {
		// Only the candidates at the current level are considered: the children of parentField, or
		// the top-level fields when it is absent. A field with the same name under a different
		// parent is therefore never matched.
		List<ReportFieldDBObject> existingFields;

		if (parentField.isPresent()) {
			// If parent field exists, get the child ReportFieldDBObjects from currentReportFields
			existingFields = currentReportFields.stream()
					.filter(f -> f.getParentField().isPresent()
							&& f.getParentField().get().equals(parentField.get()))
					.collect(Collectors.toList());
		} else {
			// No parent, find top level fields
			existingFields = currentReportFields.stream().filter(f -> !f.getParentField().isPresent())
					.collect(Collectors.toList());
		}

		// Fields are matched by type and by the reverse-looked-up name, the same form the name is
		// stored in.
		gRPCReportFields.stream()
				.forEach(grf -> {
					// Try to see if ReportField exists already
					Optional<ReportFieldDBObject> reportField = existingFields.stream()
							.filter(f -> (f.getType() == grf.getType()
									&& f.getName().equals(StringLocalization.reverseLookup(grf.getName()))))
							.findAny();

					// If reportField is found, remove it from the list of existing fields
					// because every field that is listed here must be deleted later
					reportField.ifPresent(existingFields::remove);

					// Set reportField, if it was not found, create a new instance
					reportField = Optional.of(reportField.orElseGet(() -> {
						// A new field is inserted at once with its parent and template set. Its
						// own children then find no existing matches in the recursion, so they are
						// all created too.
						return dataStore.insert(ReportFieldDBObject.builder()
								.id(UUID.randomUUID().toString())
								.type(grf.getType())
								.name(StringLocalization.reverseLookup(grf.getName()))
								.selected(grf.getSelected())
								.parentField(parentField.orElse(null))
								.template(reportTemplateDbObject)
								.build());
					}));

					// Both reused and new fields get the requested selected flag and are re-added
					// to the template's cleared field list.
					reportTemplateDbObject.addFields(reportField.get().setSelected(grf.getSelected()));

					// The full unfiltered snapshot is passed down, so the next level can pick out
					// this field's children by parent.
					doReportFieldsUpdate(grf.getChildFieldsList(), currentReportFields, reportField,
							reportTemplateDbObject);
				});

		// Remove obsolete/missing fields

		existingFields.forEach(dataStore::remove);

	}

	/**
	 * Will recursively add ReportField items to the ReportTemplateDBObject.
	 * 
	 * @param gRPCFields             gRPC Report Field schema items
	 * @param parentField            ReportField database object to set for the
	 *                               parent, allows recursion for children.
	 * @param reportTemplateDbObject Database object reference
	 */
	protected static void addReportFieldsToTemplate(List<ReportField> gRPCFields,
			Optional<ReportFieldDBObject> parentField, ReportTemplateDBObject reportTemplateDbObject) {
		
		// Builds fields depth-first and only in memory. Each parent is added to the template
		// before its children, which is the order addTemplate later inserts them in.
		gRPCFields.stream()
			.forEach(grf -> {
				
				//Create a new report field
				ReportFieldDBObject.Builder reportFieldDbObjectBuilder = ReportFieldDBObject.builder()
						.id(UUID.randomUUID().toString())
						.name(StringLocalization.reverseLookup(grf.getName()))
						.type(grf.getType())
						.selected(grf.getSelected())
						.template(reportTemplateDbObject);
				

				// Top-level fields get no parent; each child gets the record built just above it.
				parentField.ifPresent(reportFieldDbObjectBuilder::parentField);

				ReportFieldDBObject reportFieldDbObject = reportFieldDbObjectBuilder.build();

				reportTemplateDbObject.addFields(reportFieldDbObject);

				//Add all child elements
				addReportFieldsToTemplate(grf.getChildFieldsList(),
						Optional.of(reportFieldDbObject),
						reportTemplateDbObject);
			});
	}

}

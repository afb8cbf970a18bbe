/*
 * Serves the REST resource under /system/{version}/db_config for database backups: reading and
 * patching the backup settings stored as a DbBackupConfigInfo, validating a network storage path,
 * listing, fetching and deleting backups, and triggering backup, restore, rebuild and orphaned
 * file recovery. Long operations run on a single-thread executor, and the shared operation future
 * acts as a gate, so a request that finds it unfinished fails with ServiceUnavailable. Restore and
 * rebuild set static flags and then soft-restart the service; the next start() reads those flags
 * to run file recovery and to report the restore result. start() must run before any request that
 * submits work, since it creates the executor.
 */
package com.meldavik.vms.serenity.handler.config;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.ServiceUnavailable;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.serenityErrorThrower;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DBToolsOperator;
import com.meldavik.vms.db.api.DBToolsOperatorException;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.recorder.api.FileRecoverer;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.DbBackupQueryEnum;
import com.meldavik.vms.serenity.translator.DbBackupTranslator;
import com.meldavik.vms.serenity.types.BackupStatusEnum;
import com.meldavik.vms.serenity.types.DbBackup;
import com.meldavik.vms.serenity.types.DbBackups;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.FileRecovery;
import com.meldavik.vms.serenity.types.FileRecoveryRequest;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NetworkStorageInfo;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.serviceruntime.ServiceRuntime;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.DbBackupConfigInfo;
import com.meldavik.vms.vxs.db.types.DbBackupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle database backup and restore operations
 */
@Component
@Path(DbOpsHandler.PATH)
@Authorized(ResourceTypeEnum.DB_BACKUP)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
public class DbOpsHandler implements RestSingleton {
	/**
	 * The {version} segment is filled from RequestContext.getVersion() in each link builder below.
	 */
	public static final String PATH = "/system/{version}/db_config";

	private final static Logger LOG = LoggerFactory.getLogger(DbOpsHandler.class);

	private final static String REBUILD_PATH = "/rebuild";
	private final static String RECOVERY_PATH = "/recovery";

	private final static String TRIGGER_PATH = "/trigger_backup";
	private final static String BACKUP_ID = "backup_id";
	private final static String BACKUP_PATH = "/{" + BACKUP_ID + "}";
	private final static String RESTORE_PATH = BACKUP_PATH + "/restore";
	private final static String VALIDATE_PATH = "/validate";
	/**
	 * Appended straight onto RECOVERY_PATH with no slash, giving "/recoveryhalt".
	 */
	private final static String HALT = "halt";

	/**
	 * These three fields are static, so their values stay visible to a later DbOpsHandler
	 * instance's start() in the same class loader. That is how a restore or rebuild task passes
	 * its intent across the soft restart it triggers.
	 */
	private static boolean recoverOnStart = false;
	private static boolean sendRestoreEventOnStart = false;
	/**
	 * Empty after a rebuild. After a restore it holds the backup's initiation time.
	 */
	private static Optional<DateTime> recoverStartTime = Optional.empty();

	/**
	 * Null when no DBToolsOperator was injected; doUnlessBusy and patchBackups test for that.
	 */
	private DBToolsOperator dbToolsOperator;
	/**
	 * When empty, the recovery endpoints answer NotFound and start() skips file recovery.
	 */
	private Optional<FileRecoverer> fileRecoverer;

	private ExecutorService executor;
	/**
	 * Starts as an already completed future, so the first isDone() check passes before anything
	 * has been submitted.
	 */
	private Future<?> operation = Futures.immediateFuture(1);

	private SerenityPagingHelper.Factory<DbBackup, DbBackupInfo> dbBackupPager;
	private DbBackupTranslator translator;
	private DataStore dataStore;
	private ProductInformation.ProductType productType;
	private String deviceId;
	private Authorization auth;
	private EventReporting eventReporter;

	@Inject
	public DbOpsHandler(Optional<DBToolsOperator> dbToolsOperator, Optional<FileRecoverer> fileRecoverer,
			EventReporting reporter, SerenityPagingHelper pagingHelper, Authorization auth, DataStore dataStore,
			DbBackupTranslator translator, ProductInformation productInformation, EventManager eventManager) {
		this.dbToolsOperator = dbToolsOperator.orElse(null);
		this.fileRecoverer = fileRecoverer;
		this.eventReporter = reporter;
		this.dbBackupPager = pagingHelper
				.newFactory(DbBackupInfo.class, DbBackupInfo.Field.ID, DbBackup.FieldEnum.class, DbBackupQueryEnum.class);
		this.translator = translator;
		this.dataStore = dataStore;
		this.auth = auth;
		this.eventReporter = reporter;
		this.productType = productInformation.getProductType();
		this.deviceId = productInformation.getDeviceId();
	}

	@Activate
	public void start() {
		LOG.debug("Starting DB Ops handler");

		executor = Executors.newSingleThreadExecutor(
				new ThreadFactoryBuilder().setNameFormat("DatabaseOperationsDaemon").build());

		// The flag is cleared before any work is done, so a second start() in the same class
		// loader does not run recovery again.
		if (recoverOnStart) {
			recoverOnStart = false;

			if (fileRecoverer.isPresent()) {
				// This is stored in operation, so backup, restore and recovery requests are
				// refused with ServiceUnavailable until the recovery finishes.
				operation = executor.submit(() -> {
					fileRecoverer.get().recoverOrphanedFiles(recoverStartTime, Optional.empty(), Optional.empty());
				});
			}

			// Only the restore task sets this flag, so a rebuild restart never sends the restore
			// success event.
			if (sendRestoreEventOnStart) {
				LOG.info("Sending a database restore success event on restart");
				eventReporter.report(InternalSituationTypeEnum.ADMIN_DB_RESTORE_SUCCESS, getEventProperties());
				sendRestoreEventOnStart = false;
			}
		}
	}

	@Deactivate
	public void stop() {
		// shutdownNow interrupts a running task, for example one still in its one second sleep.
		executor.shutdownNow();
	}

	@GET
	public SerenityResource getBackups(@Context UriInfo uriInfo) {
		// Listing needs READ on the DB_BACKUPS collection type, which is separate from the
		// DB_BACKUP type given in the class-level @Authorized.
		SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DB_BACKUPS, CrudOperationEnum.READ));
		// The configuration row must exist; without it the whole listing fails with NotFound
		// rather than returning an empty list.
		DbBackupConfigInfo dbBackupConfigInfo = SerenityPreconditions.checkIsPresent(dataStore.readOne(DbBackupConfigInfo.class), NotFound);
		DbBackups.Builder builder = DbBackups.builder();
		builder
			.backupInterval(dbBackupConfigInfo.getBackupInterval())
			.backupTime(dbBackupConfigInfo.getBackupTime().orElse(null))
			.keep(dbBackupConfigInfo.getKeep())
			.path(dbBackupConfigInfo.getPath().orElse(null))
			.username(dbBackupConfigInfo.getUsername().orElse(null));
		// The pager takes its paging and query parameters from the request URI and supplies both
		// the backup rows and the collection header.
		SerenityPagingHelper.Instance<DbBackup, DbBackupInfo> pager = dbBackupPager.newInstance(uriInfo);
		builder
			.addLinks(DbBackups.Rel.VALIDATE_PATH, buildValidatePathLink())
			.addLinks(DbBackups.Rel.TRIGGER, buildTriggerLink())
			.addLinks(SerenityRelationEnum.EDIT, buildDbBackupsLink());
		pager.getResults().stream().map(translator::translate).forEach(builder::addBackups);
		return builder.collectionHeader(pager.buildHeader()).build();
	}

	@PATCH
	@Consumes("application/vnd.meldavik.patch+json")
	public Response patchBackups(@PatchReader.Validate(DbBackups.FieldEnum.class) DbBackups.Patch patch) {
		patch.validate();
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			DbBackupConfigInfo dbBackupConfigInfo = SerenityPreconditions
				.checkIsPresent(dataStore.readOne(DbBackupConfigInfo.class), NotFound);
			// ifSet separates a field left out of the patch from one sent as null. An explicit
			// null resets the interval and keep values to their defaults and clears time, username
			// and path.
			patch.getBackupInterval().ifSet(v -> dbBackupConfigInfo.setBackupInterval(v.orElse(DbBackups.Defaults.BACKUP_INTERVAL)));
			patch.getBackupTime().ifSet(v -> dbBackupConfigInfo.setBackupTime(v.orElse(null)));
			patch.getKeep().ifSet(v -> dbBackupConfigInfo.setKeep(v.orElse(DbBackups.Defaults.KEEP)));
			patch.getUsername().ifSet(v -> dbBackupConfigInfo.setUsername(v.orElse(null)));
			patch.getPath().ifSet(v -> dbBackupConfigInfo.setPath(v.orElse(null)));
			// The password is stored encrypted; validatePath decrypts it again. An explicit null
			// clears the stored value.
			if (patch.getPassword().isSet()) {
				String encryptedPassword = patch.getPassword().isPresent() ? CryptoUtil.encryptString(patch.getPassword().get()) : null;
				dbBackupConfigInfo.setPassword(encryptedPassword);
			}
			// Read before the commit so that old backups are cleaned only when the patch actually
			// changed KEEP.
			boolean keepCountUpdated = dbBackupConfigInfo.hasModifiedFields(DbBackupConfigInfo.Field.KEEP);
			tx.commitAndClose();
			if (keepCountUpdated && dbToolsOperator != null) {
				dbToolsOperator.cleanOldDatabaseBackups();
			}
		} catch (IOException e) {
			LOG.warn("Failed to clean database backups", e);
		}
		return Response.noContent().build();
	}

	@POST
	@Path(VALIDATE_PATH)
	@Consumes("application/vnd.meldavik.resource+json")
	public SerenityResource validatePath(NetworkStorageInfo networkStorageInfo) {
		// A request that gives a username but no password may reuse the stored password. For
		// example, if the stored username is "ops" and the request sends "ops" with no password,
		// the decrypted stored password is filled in; any other username is validated as sent.
		if (networkStorageInfo.getUsername().isPresent() && networkStorageInfo.getPassword().isEmpty()) {
			DbBackupConfigInfo dbBackupConfigInfo =
					SerenityPreconditions.checkIsPresent(dataStore.readOne(DbBackupConfigInfo.class), NotFound);
			if (dbBackupConfigInfo.getUsername().equals(networkStorageInfo.getUsername())) {
				networkStorageInfo = NetworkStorageInfo.builder(networkStorageInfo)
						.password(dbBackupConfigInfo.getPassword()
								.map(CryptoUtil::decryptString)
								.orElse(null))
						.build();
			}
		}
		// The second argument is true only on VXCORE products.
		return ConfigUtil.validatePath(networkStorageInfo, productType == ProductInformation.ProductType.VXCORE);
	}

	@POST
	@Path(REBUILD_PATH)
	public void rebuildDatabase() throws DBToolsOperatorException {

		AlwaysLogger.log("Received request to rebuild database from user [{}]", auth.getContextUser());

		// First we report so the user gets visual sitrep - down on the UI
		eventReporter.report(InternalSituationTypeEnum.ADMIN_DB_REBUILD_REQUESTED, getEventProperties());

		// The rebuild itself runs on the executor. If another operation is still running, this
		// throws ServiceUnavailable and the request fails.
		doUnlessBusy(() -> {

			// Give reporter some time to send the event onward
			TimeUnit.SECONDS.sleep(1);

			// The Resource returned by rebuildDatabase stays open until the soft restart call
			// returns. The flags are set before the restart so that the next start() runs file
			// recovery with no start bound.
			try (Resource close = dbToolsOperator.rebuildDatabase()) {
				recoverOnStart = true;
				recoverStartTime = Optional.empty();

				// Restart
				ServiceRuntime.softRestart();
			}
		});
	}

	/**
	 * Triggers a backup.
	 *
	 * <p>
	 * Replies with 201 Created and a link to the backup. The backup itself runs asynchronously and its
	 * result is reported as a situation event.
	 *
	 * <p>
	 * Nothing is started if another database operation is in progress.
	 */
	@POST
	@Path(TRIGGER_PATH)
	public Response triggerDatabaseBackup() throws DBToolsOperatorException {
		SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DB_BACKUP, CrudOperationEnum.CREATE));
		AlwaysLogger.log("Received request to do database backup");
		// The id is chosen before the work starts so the 201 Location link can point to the backup
		// while it is still being created.
		String id = UUID.randomUUID().toString();

		LOG.debug("Sending database backup requested event");
		eventReporter.report(InternalSituationTypeEnum.ADMIN_DB_BACKUP_STARTED, getEventProperties());

		doUnlessBusy(() -> {
			DbBackupInfo dbBackupInfo = dbToolsOperator.createBackup(id);

			LOG.debug("Sending db backup status event");
			// Old backups are cleaned only after a successful backup, so a failed attempt never
			// removes existing ones.
			if (dbBackupInfo.getStatus() == BackupStatusEnum.SUCCESSFUL) {
				dbToolsOperator.cleanOldDatabaseBackups();
				eventReporter.report(InternalSituationTypeEnum.ADMIN_DB_BACKUP_SUCCESS, getEventProperties());
			} else {
				eventReporter.report(InternalSituationTypeEnum.ADMIN_DB_BACKUP_FAILED, getEventProperties());
			}
		});

		// A 201 reply only means the backup was queued. Its outcome comes later as an
		// ADMIN_DB_BACKUP_SUCCESS or ADMIN_DB_BACKUP_FAILED event.
		return Response.created(buildDbBackupLink(id)).build();
	}

	/**
	 * Synchronized so that the isDone() check and the submit happen as one step for concurrent
	 * callers of this method. Otherwise two requests could both see the previous operation as
	 * finished.
	 */
	private synchronized void doUnlessBusy(RunnableWithCatch run) {
		SerenityPreconditions.checkCondition(dbToolsOperator != null, ServiceUnavailable, "Database tools not available");
		SerenityPreconditions.checkCondition(operation.isDone(), ServiceUnavailable, "Other operation in progress");
		operation = executor.submit(run);
	}

	/**
	 * Restores to a backup.
	 *
	 */
	@POST
	@Path(RESTORE_PATH)
	public void restoreDatabase(@PathParam(BACKUP_ID) String backupId) {
		AlwaysLogger.log("Received request to do database restore from backup [{}]", backupId);
		// The backup is looked up before any event is sent, so an unknown id fails with NotFound
		// and no restore started event.
		DbBackupInfo dbBackupInfo = SerenityPreconditions.checkIsPresent(
				dataStore.readOne(DbBackupInfo.class, DbBackupInfo.Field.ID.isEqualTo(backupId)), NotFound);

		// First we report so the user gets visual sitrep - down on the UI
		LOG.debug("Sending database restore started event");
		eventReporter.report(InternalSituationTypeEnum.ADMIN_DB_RESTORE_STARTED, getEventProperties());

		doUnlessBusy(() -> {
			// Give reporter some time to send the event onward
			TimeUnit.SECONDS.sleep(1);

			AlwaysLogger.log("Restoring to database backup: {} @ {}", dbBackupInfo.getPath().orElse("Empty"),
					dbBackupInfo.getInitiated());
			try (Resource close = dbToolsOperator.restoreBackup(dbBackupInfo)) {
				// The flags are set only after restoreBackup returns its Resource. If
				// restoreBackup throws, they stay unchanged, no restart happens, and the catch
				// reports the failure instead.
				recoverOnStart = true;
				// The next time Serenity starts (after the restore) send a SUCCESSFUL event
				sendRestoreEventOnStart = true;
				// The backup's initiation time becomes the start bound for the orphaned file
				// recovery that start() runs after the restart.
				recoverStartTime = Optional.of(dbBackupInfo.getInitiated());

				// Restart
				ServiceRuntime.softRestart();
			} catch (Exception e) {
				LOG.warn("Restoring database failed");
				eventReporter.report(InternalSituationTypeEnum.ADMIN_DB_RESTORE_FAILED, getEventProperties());
			}
		});
	}

	/**
	 * Common properties to send with database events
	 *
	 * @return properties
	 */
	private Map<EventPropertyKey, Object> getEventProperties() {
		// A new map is built on each call, so callers can't affect each other's event properties.
		Map<EventPropertyKey, Object> props = new HashMap<>();
		props.put(EventPropertyKey.DEVICE_ID, deviceId);
		DeviceTypeEnum deviceType;
		switch (productType) {
			case VXCORE:
				deviceType = DeviceTypeEnum.CORE_SERVER;
				break;
			case VXPRO:
				deviceType = DeviceTypeEnum.ALL_IN_ONE;
				break;
			case VXANALYTICS:
				deviceType = DeviceTypeEnum.ANALYTIC_SERVER;
				break;
			// VXS and every product type not listed above are reported as RECORDER.
			default:
				deviceType = DeviceTypeEnum.RECORDER;
				break;
		}
		props.put(EventPropertyKey.DEVICE_TYPE, deviceType);
		return props;
	}

	/**
	 * Delete a database backup.
	 *
	 */
	@DELETE
	@Path(BACKUP_PATH)
	public void deleteDatabaseBackup(@PathParam(BACKUP_ID) String backupId) {
		// Deletion needs DELETE on DB_BACKUP, and an unknown id fails with NotFound before
		// anything is removed.
		SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DB_BACKUP, CrudOperationEnum.DELETE));
		DbBackupInfo dbBackupInfo = SerenityPreconditions
				.checkIsPresent(dataStore.readOne(DbBackupInfo.class, DbBackupInfo.Field.ID.isEqualTo(backupId)), NotFound);
		AlwaysLogger.log("Received request to do delete database backup [{}] from user [{}]", backupId, auth.getContextUser());
		dbToolsOperator.deleteDatabaseBackup(dbBackupInfo);
		// The removal event is sent only after deleteDatabaseBackup returns without throwing.
		eventReporter.report(InternalSituationTypeEnum.ADMIN_DB_BACKUP_REMOVED, getEventProperties());
	}

	@GET
	@Path(BACKUP_PATH)
	@Produces("application/vnd.meldavik.resource+json")
	public DbBackup getSingleBackup(@PathParam(BACKUP_ID) String backupId) throws IOException {
		SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DB_BACKUP, CrudOperationEnum.READ));
		DbBackupInfo dbBackupInfo = SerenityPreconditions
				.checkIsPresent(dataStore.readOne(DbBackupInfo.class, DbBackupInfo.Field.ID.isEqualTo(backupId)), NotFound);

		return translator.translate(dbBackupInfo);
	}

	@GET
	@Path(RECOVERY_PATH)
	public FileRecovery getFileRecovery() {
		// Answers NotFound when no FileRecoverer was injected.
		FileRecoverer fileRecoverery = SerenityPreconditions.checkIsPresent(fileRecoverer, NotFound);
		FileRecovery recovery = fileRecoverery.getStatus();
		// The status is copied into a builder so that trigger and halt links can be added to it.
		return FileRecovery.builder(recovery)
				.addLinks(FileRecovery.Rel.TRIGGER, buildRecoveryLink())
				.addLinks(FileRecovery.Rel.HALT, buildRecoveryHaltLink())
				.build();
	}

	@POST
	@Path(RECOVERY_PATH)
	public void triggerFileRecovery(FileRecoveryRequest request) throws Throwable {
		// A missing body fails with BadRequest before validate() would be called on null.
		SerenityPreconditions.checkCondition(request != null, BadRequest, "Request must be provided");
		request.validate();

		FileRecoverer fileRecoverery = SerenityPreconditions.checkIsPresent(fileRecoverer, NotFound);
		// A volume id with no matching VolumeInfo fails as INVALID_VALUE on the "volume_id" field.
		VolumeInfo volume = SerenityPreconditions.checkIsPresent(
				dataStore.getById(VolumeInfo.class, request.getVolumeId()),
				serenityErrorThrower(SerenityCode.INVALID_VALUE, "volume_id"));

		// The start time must be strictly before the end time; equal times are rejected.
		SerenityPreconditions.checkValid(request.getStartTime().isBefore(request.getEndTime()), "start_time");
		// This uses the same operation gate as backup, restore and rebuild, so a recovery can't
		// start while one of those is running, and none of them can start while a recovery runs.
		SerenityPreconditions.checkCondition(operation.isDone(), ServiceUnavailable, "Other operation in progress");
		operation = executor.submit((RunnableWithCatch) () -> {
			fileRecoverery.recoverOrphanedFiles(
					Optional.of(request.getStartTime()),
					Optional.of(request.getEndTime()),
					Optional.of(volume));
		});
	}

	@POST
	@Path("/recoveryhalt")
	public void haltFileRecovery() {
		FileRecoverer fileRecoverery = SerenityPreconditions.checkIsPresent(fileRecoverer, NotFound);
		// Halt is passed straight to the recoverer, with no check of the operation future.
		fileRecoverery.halt();
	}

	// *************** Link methods ********************** /

	static URI buildDbBackupsLink() {
		// The version from the current request fills the {version} template segment. For version
		// "v2" this yields /system/v2/db_config.
		return UriBuilder.fromUri(PATH)
				.build(RequestContext.getVersion());
	}

	static URI buildValidatePathLink() {
		return UriBuilder.fromUri(PATH)
				.path(VALIDATE_PATH)
				.build(RequestContext.getVersion());
	}

	static URI buildTriggerLink() {
		return UriBuilder.fromUri(PATH)
				.path(TRIGGER_PATH)
				.build(RequestContext.getVersion());
	}

	public static URI buildDbBackupLink(String dbBackupId) {
		// The build arguments fill the templates in order: first {version}, then {backup_id}. For
		// "v2" and "abc" this gives /system/v2/db_config/abc.
		return UriBuilder.fromUri(PATH)
				.path(BACKUP_PATH)
				.build(RequestContext.getVersion(), dbBackupId);
	}

	public static URI buildRestoreLink(String dbBackupId) {
		// Gives /system/v2/db_config/abc/restore for version "v2" and backup "abc".
		return UriBuilder.fromUri(PATH)
				.path(RESTORE_PATH)
				.build(RequestContext.getVersion(), dbBackupId);
	}

	public static URI buildRebuildLink() {
		return UriBuilder.fromPath(PATH)
				.path(REBUILD_PATH)
				.build(RequestContext.getVersion());
	}

	public static URI buildRecoveryLink() {
		return UriBuilder.fromPath(PATH)
				.path(RECOVERY_PATH)
				.build(RequestContext.getVersion());
	}

	/**
	 * For version "v2" this gives /system/v2/db_config/recoveryhalt.
	 */
	private static URI buildRecoveryHaltLink() {
		// Must match the "/recoveryhalt" endpoint of haltFileRecovery
		return UriBuilder.fromPath(PATH)
				.path(RECOVERY_PATH + HALT)
				.build(RequestContext.getVersion());
	}
}

/*
 * Reads and edits the motion-detection settings, mode and sensitivity, of one video data source.
 * Each request first loads the DataSourceInfo by path id and rejects missing or non-video sources
 * as NotFound. It then checks permission with the source and its parent id. Settings live in an
 * AnalyticsConfigInfo row keyed by the data source. The GET falls back to CAMERA mode when no row
 * exists, and the PATCH creates the row on first edit. The GET also returns field limits: the
 * sensitivity bounds and, for some render types, the allowed modes.
 */
package com.meldavik.vms.serenity.handler.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.types.ConfigMotion;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.LimitString;
import com.meldavik.vms.serenity.types.MotionModeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.AnalyticsConfigInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(ConfigMotionHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_MOTION)
@Consumes("application/vnd.meldavik.patch+json")
@Produces("application/vnd.meldavik.resource+json")
public class ConfigMotionHandler implements RestSingleton {

	static final String PATH = "/system/{version}/config_motion/{id}";

	private static final int SENSITIVITY_MIN = 1;
	private static final int SENSITIVITY_MAX = 100;
	/**
	 * Range.closed includes both ends, so 1 and 100 are accepted while 0 and 101 fail the check in
	 * editConfig.
	 */
	private static final Range<Integer> SENSITIVITY_RANGE = Range.closed(SENSITIVITY_MIN, SENSITIVITY_MAX);

	private static final Logger LOG = LoggerFactory.getLogger(ConfigMotionHandler.class);

	private DataStore dataStore;
	private Authorization auth;

	@Inject
	public ConfigMotionHandler(DataStore dataStore, Authorization auth) {
		this.dataStore = dataStore;
		this.auth = auth;
	}

	public static URI createUriForConfigMotion(String dataSourceId) {
		return UriBuilder.fromPath(PATH).build(RequestContext.getVersion(), dataSourceId);
	}

	@GET
	public ConfigMotion getConfig(@PathParam("id") String dataSourceId) {
		// Reads run inside a read-only block that try-with-resources closes when the method
		// returns.
		try (Resource rx = dataStore.beginReadOnlyBlock()) {
			DataSourceInfo dataSource = SerenityPreconditions.checkIsPresent(dataStore.getById(DataSourceInfo.class,
				dataSourceId), SerenityPreconditions.NotFound);
			// Non-video sources are reported as NotFound rather than BadRequest, so the resource
			// appears not to exist for them.
			SerenityPreconditions.checkCondition(dataSource.getStreamType() == DataSourceTypeEnum.VIDEO, SerenityPreconditions.NotFound,
				"Config.Motion only for video");
			// The lookup has to come first because the permission check needs the DataSourceInfo
			// and its parent's id.
			SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_MOTION, dataSource,
				dataSourceId, dataSource.getParent().getId(), CrudOperationEnum.READ));

			// With no stored row the response has mode CAMERA and no sensitivity. The links and
			// limits below are added in both cases.
			Optional<AnalyticsConfigInfo> configOpt = dataStore.readOne(AnalyticsConfigInfo.class, AnalyticsConfigInfo.Field.DATA_SOURCE.isEqualTo(
				dataSource));
			//@formatter:off
			return configOpt
				.map(config -> ConfigMotion.builder()
					.mode(config.getMotionMode())
					.sensitivity(config.getMotionSensitivity()))
				.orElse(ConfigMotion.builder().mode(MotionModeEnum.CAMERA))
				.addLinks(SerenityRelationEnum.SELF, createUriForConfigMotion(dataSourceId))
				.addLinks(SerenityRelationEnum.EDIT, createUriForConfigMotion(dataSourceId))
				.addLimits("mode", buildModeLimit(dataSource))
				.addLimits("sensitivity", LimitInteger.builder().fieldName("sensitivity").min(SENSITIVITY_MIN).max(SENSITIVITY_MAX).build())
				.build();
			//@formatter:on
		}
	}

	/**
	 * The render type is lowercased with a fixed locale, so "OpteraX" becomes "opterax" and
	 * matches, limiting modes to CAMERA and DISABLED. "EVO-2" becomes "evo-2", which is not equal
	 * to "evo", so no options are set and the mode is left unrestricted.
	 */
	private SerenityResource buildModeLimit(DataSourceInfo dataSource) {
		LimitString.Builder builder = LimitString.builder().fieldName("mode");

		String renderType = dataSource.getRenderType().toLowerCase(Locale.ENGLISH);
		if (renderType.contains("optera") || renderType.equals("evo")) {
			builder.options(Stream.of(MotionModeEnum.CAMERA, MotionModeEnum.DISABLED)
				.map(MotionModeEnum::toString)
				.collect(ImmutableList.toImmutableList()));
		}

		return builder.build();
	}

	@PATCH
	public void editConfig(@PathParam("id") String dataSourceId, ConfigMotion.Patch patch) {
		// The whole edit runs in one read-write transaction. Any precondition failure throws
		// before commit.
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			DataSourceInfo dataSource = SerenityPreconditions.checkIsPresent(dataStore.getById(DataSourceInfo.class,
				dataSourceId), SerenityPreconditions.NotFound);
			SerenityPreconditions.checkCondition(dataSource.getStreamType() == DataSourceTypeEnum.VIDEO, SerenityPreconditions.NotFound,
				"Config.Motion only for video");
			SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_MOTION, dataSource,
				dataSourceId, dataSource.getParent().getId(), CrudOperationEnum.UPDATE));

			Optional<AnalyticsConfigInfo> configOpt = dataStore.readOne(AnalyticsConfigInfo.class, AnalyticsConfigInfo.Field.DATA_SOURCE.isEqualTo(
				dataSource));
			// A missing row is replaced by a new in-memory config bound to this data source, and
			// it is inserted below.
			AnalyticsConfigInfo config = configOpt.orElse(AnalyticsConfigInfo.builder().dataSource(dataSource).build());
			if (patch.isModeSet()) {
				// An explicitly null mode resets to CAMERA, the same default the GET reports when
				// no row exists.
				config.setMotionMode(patch.getMode().orElse(MotionModeEnum.CAMERA));
				LOG.info("Motion mode for {} is now {}", dataSourceId, config.getMotionMode());
			}

			// An out-of-range value throws here, possibly after the mode was already changed
			// above, so commit is never reached.
			patch.getSensitivity().asOptional().ifPresent(sensitivity -> {
				SerenityPreconditions.checkValid(SENSITIVITY_RANGE.contains(sensitivity), "sensitivity",
					"Value outside limits");
				config.setMotionSensitivity(sensitivity);
			});

			// Only a newly built config is inserted. An existing row is edited in place within the
			// transaction.
			if (!configOpt.isPresent()) {
				dataStore.insert(config);
			}
			tx.commit();
		}
	}

}

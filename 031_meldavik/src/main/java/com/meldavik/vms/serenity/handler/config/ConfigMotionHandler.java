package com.meldavik.vms.serenity.handler.config;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.CrudOperationEnum.UPDATE;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkValid;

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
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.types.ConfigMotion;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.LimitString;
import com.meldavik.vms.serenity.types.MotionModeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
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

/**
 * Class to manage various motion settings of data sources.
 *
 */
@Component
@Path(ConfigMotionHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_MOTION)
@Consumes("application/vnd.meldavik.patch+json")
@Produces("application/vnd.meldavik.resource+json")
public class ConfigMotionHandler implements RestSingleton {
	/**
	 * Keyed by data source id, not by device id.
	 */
	static final String PATH = "/system/{version}/config_motion/{id}";
	
	private static final int SENSITIVITY_MIN = 1;
	private static final int SENSITIVITY_MAX = 100;
	/**
	 * Closed range, so both 1 and 100 are accepted. The same bounds are published as limits on
	 * GET.
	 */
	private static final Range<Integer> SENSITIVITY_RANGE = Range.closed(SENSITIVITY_MIN, SENSITIVITY_MAX);
	
	private static final Logger LOG = LoggerFactory.getLogger(ConfigMotionHandler.class);
	
	private DataStore dataStore;
	private Authorization auth;
	
	@Inject
	public ConfigMotionHandler(final DataStore dataStore,
			final Authorization auth) {
		this.dataStore = dataStore;
		this.auth = auth;
	}
	
	/**
	 * Method to create the full http url to a datasource motion settings object
	 * @param dataSourceId	Id of the datasource to expose settings for
	 * @return	The {@link URI} for the motion config object for the specified datasource id
	 */
	public static URI createUriForConfigMotion(final String dataSourceId) {
		return UriBuilder.fromPath(PATH).build(RequestContext.getVersion(), dataSourceId);
	}
	
	/**
	 * Return the motion settings associated with the datasource specified by id.  This method will find
	 * the datasource in the data store and apply the motion settings if found. Otherwise, it will return
	 * a mode of {@link MotionModeEnum#CAMERA}. If the datasource can't be found or is not a video
	 * datasource, a not found error is raised.
	 * @param dataSourceId The id of the datasource to get settings for
	 * @return	A {@link ConfigMotion} object
	 */
	@GET
	public ConfigMotion getConfig(final @PathParam("id") String dataSourceId) {
		// A read-only block is enough here because GET never inserts. With no stored config it
		// returns a default instead.
		try (Resource block = dataStore.beginReadOnlyBlock()) {
			DataSourceInfo dataSource = checkIsPresent(dataStore.getById(DataSourceInfo.class, dataSourceId), NotFound);
			// Non-video sources are reported as 404, so callers cannot tell them apart from
			// missing ids.
			checkCondition(dataSource.getStreamType() == DataSourceTypeEnum.VIDEO, NotFound, "Config.Motion only for video");
			
			checkAuthorization(
					auth.isPermissible(ResourceTypeEnum.CONFIG_MOTION, dataSource, dataSourceId, dataSource.getParent().getId(), READ));

			Optional<AnalyticsConfigInfo> configOpt = dataStore.readOne(AnalyticsConfigInfo.class, AnalyticsConfigInfo.Field.DATA_SOURCE.isEqualTo(dataSource));

			// With no config record the response carries only mode CAMERA and no sensitivity. The
			// links and limits are added to either builder.
			return configOpt.map((config) -> ConfigMotion.builder()
					.mode(config.getMotionMode())
					.sensitivity(config.getMotionSensitivity()))
					.orElse(ConfigMotion.builder().mode(MotionModeEnum.CAMERA))
					.addLinks(SerenityRelationEnum.SELF, createUriForConfigMotion(dataSourceId))
					.addLinks(SerenityRelationEnum.EDIT, createUriForConfigMotion(dataSourceId))
	                .addLimits("mode", buildModeLimit(dataSource))
	                .addLimits("sensitivity", LimitInteger.builder()
	                        .fieldName("sensitivity")
	                        .min(SENSITIVITY_MIN)
	                        .max(SENSITIVITY_MAX)
	                        .build())
	                .build();
		}
	}

	/**
	 * Mode options are only listed for render types containing "optera" or exactly "evo", matched
	 * case-insensitively. Any other type gets a mode limit with no options.
	 */
	private SerenityResource buildModeLimit(final DataSourceInfo dataSource) {
		LimitString.Builder modeBuilder = LimitString.builder().fieldName("mode");

		String renderType = dataSource.getRenderType().toLowerCase(Locale.ENGLISH);

		if (renderType.contains("optera") || renderType.equals("evo")) {
			ImmutableList<String> options = Stream.of(
					MotionModeEnum.CAMERA,
					MotionModeEnum.DISABLED)
					.map(MotionModeEnum::toString)
					.collect(ImmutableList.toImmutableList());

			modeBuilder.options(options);
		}

		return modeBuilder.build();
	}
	
	/**
	 * Update the motion settings associated with the datasource specified by id.  If there's no {@link AnalyticsConfigInfo}
	 * record associated with the datasource, one will be inserted.  
	 * @param dataSourceId	The id of the datasource to update settings for
	 * @param patch	The motion settings to change
	 */
	@PATCH
	public void editConfig(final @PathParam("id") String dataSourceId, final ConfigMotion.Patch patch) {
		// Authorization is checked against the data source with its parent's id, before any config
		// is read or created.
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			DataSourceInfo dataSource = checkIsPresent(dataStore.getById(DataSourceInfo.class, dataSourceId), NotFound);
			checkCondition(dataSource.getStreamType() == DataSourceTypeEnum.VIDEO, NotFound, "Config.Motion only for video");
			
			checkAuthorization(
					auth.isPermissible(ResourceTypeEnum.CONFIG_MOTION, dataSource, dataSourceId, dataSource.getParent().getId(), UPDATE));

			Optional<AnalyticsConfigInfo> configOpt = dataStore.readOne(AnalyticsConfigInfo.class, AnalyticsConfigInfo.Field.DATA_SOURCE.isEqualTo(dataSource));
			
			// The new record is only persisted through the insert below, and only when no record
			// existed.
			AnalyticsConfigInfo config = configOpt.orElse(AnalyticsConfigInfo.builder().dataSource(dataSource).build());

			if (patch.isModeSet()) {
				// A mode that is set but empty falls back to CAMERA, so clearing the mode resets
				// it rather than nulling it.
				config.setMotionMode(patch.getMode().orElse(MotionModeEnum.CAMERA));
                LOG.info("Motion mode for {} is now {}", dataSourceId, config.getMotionMode());
			}
			
			// An absent sensitivity leaves the stored value untouched. A present one outside
			// 1..100 fails validation, and the commit below is never reached.
			patch.getSensitivity().asOptional().ifPresent(sensitivity -> {
				checkValid(SENSITIVITY_RANGE.contains(sensitivity), "sensitivity", "Value outside limits");
				config.setMotionSensitivity(sensitivity);
			});
			
			// An existing record is changed in place and saved by the commit. Only a new record
			// needs an explicit insert.
			if (!configOpt.isPresent()) {
				dataStore.insert(config);
			}
			
			// Nothing is written unless every check above passes.
			tx.commit();
		}
	}
}

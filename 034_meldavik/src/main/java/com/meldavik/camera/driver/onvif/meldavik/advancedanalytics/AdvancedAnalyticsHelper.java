/*
 * Reads and writes the zones of an ONVIF ObjectInZone analytics rule on a camera, using static
 * calls that keep no state between them. Each operation first asks the Media1 service for a video
 * analytics configuration token and then uses the analytics service to list the supported rules,
 * fetch the existing rules, or create or modify a rule. getDetectionZones reads the Zones element
 * and the XSize/YSize items from the rule's parameters. setDetectionZones replaces those same
 * parameters and sends the rule back.
 */
package com.meldavik.camera.driver.onvif.meldavik.advancedanalytics;

import com.meldavik.camera.driver.api.AdvancedAnalyticZones;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.schemas.onvif.advancedanalytics._1.ZoneList;

import java.util.List;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.onvif.ver10.media.wsdl.GetVideoAnalyticsConfigurations;
import org.onvif.ver10.media.wsdl.GetVideoAnalyticsConfigurationsResponse;
import org.onvif.ver10.schema.Config;
import org.onvif.ver10.schema.ConfigDescription;
import org.onvif.ver10.schema.ItemList;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver20.analytics.wsdl.CreateRules;
import org.onvif.ver20.analytics.wsdl.CreateRulesResponse;
import org.onvif.ver20.analytics.wsdl.GetRules;
import org.onvif.ver20.analytics.wsdl.GetRulesResponse;
import org.onvif.ver20.analytics.wsdl.GetSupportedRules;
import org.onvif.ver20.analytics.wsdl.GetSupportedRulesResponse;
import org.onvif.ver20.analytics.wsdl.ModifyRules;
import org.onvif.ver20.analytics.wsdl.ModifyRulesResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedAnalyticsHelper
{
	private static final Logger LOG = LoggerFactory.getLogger( AdvancedAnalyticsHelper.class );

	/**
	 * Name given to a rule this helper creates; existing rules are found by their type, never by
	 * this name.
	 */
	static final String OBJECT_IN_ZONE_RULE_NAME = "VxToolbox OIZ";

	private AdvancedAnalyticsHelper()
	{

	}

	/**
	 * Returns true only when the analytics and Media1 services are both supported, a configuration
	 * token exists, and the supported rules include ObjectInZone, compared case-insensitively. Any
	 * exception while querying the device is logged at debug level and yields false.
	 */
	public static boolean checkSupportsAdvancedAnalytics( OnvifCapabilities capabilities )
	{
		if( capabilities.supportsAnalytics() && capabilities.supportsMedia1() )
		{
			try
			{
				String vAnalyticsConfigToken = getVideoAnalyticsToken( capabilities );
				if( vAnalyticsConfigToken == null )
				{
					return false;
				}
				List<ConfigDescription> ruleDescriptionList = getRuleDescriptionList( capabilities, vAnalyticsConfigToken );
				return ruleDescriptionList.stream().anyMatch( desc -> desc.getName().getLocalPart().equalsIgnoreCase( "ObjectInZone" ) );
			}
			catch( Exception ex )
			{
				LOG.debug( "Failed to assess advanced analytics capabilities", ex );
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns null when the device has no ObjectInZone rule, or when that rule has no element item
	 * named exactly "Zones".
	 */
	public static AdvancedAnalyticZones getDetectionZones( OnvifCapabilities capabilities )
	{
		Config objectInZoneRule = getObjectInZoneRule( capabilities );
		if( objectInZoneRule == null )
		{
			LOG.info( "No Object In Zone rule was found for {}", capabilities.getHost() );
			return null;
		}
		ItemList parameters = objectInZoneRule.getParameters();
		Optional<ItemList.ElementItem> zoneElement = parameters.getElementItem().stream().filter( element -> element.getName().equals( "Zones" ) ).findFirst();
		if( !zoneElement.isPresent() )
		{
			LOG.info( "No Zones were found for {}", capabilities.getHost() );
			return null;
		}
		// The cast relies on GetRules having been invoked with ZoneList bound, so the parameter
		// content arrives as a ZoneList.
		ZoneList zoneList = (ZoneList)zoneElement.get().getAny();
		// XSize and YSize are matched case-insensitively. get() throws if either item is absent,
		// and parseInt throws on a non-integer; for example, "640" becomes 640.
		String xSize = parameters.getSimpleItem().stream().filter( i -> i.getName().equalsIgnoreCase( "XSize" ) ).findFirst().get().getValue();
		String ySize = parameters.getSimpleItem().stream().filter( i -> i.getName().equalsIgnoreCase( "YSize" ) ).findFirst().get().getValue();
		return AdvancedAnalyticZones.builder().zoneList( zoneList ).xSize( Integer.parseInt( xSize ) ).ySize( Integer.parseInt( ySize ) ).build();
	}

	public static void setDetectionZones( OnvifCapabilities capabilities, AdvancedAnalyticZones advancedAnalyticZones )
	{
		Config objectInZoneRule = getObjectInZoneRule( capabilities );
		String vAnalyticsConfigToken = getVideoAnalyticsToken( capabilities );
		// Captured before objectInZoneRule may be reassigned below, so it still records whether
		// the device already had the rule.
		boolean isNewRule = objectInZoneRule == null;

		if( objectInZoneRule == null )
		{
			objectInZoneRule = setUpObjectInZoneRule( capabilities, vAnalyticsConfigToken );
			if( objectInZoneRule == null )
			{
				// Reached when the device's supported rules do not include ObjectInZone.
				throw new UnsupportedOperationException( "Object In Zone analytics is not supported for " + capabilities.getHost() );
			}
		}
		ItemList ruleParameters = objectInZoneRule.getParameters();
		// Both helpers edit the parameter list in place, so any other parameters already on an
		// existing rule are kept.
		setXSizeAndYSize( advancedAnalyticZones, ruleParameters );
		setZones( advancedAnalyticZones.getZoneList(), ruleParameters );
		objectInZoneRule.setParameters( ruleParameters );
		// A new rule is sent with CreateRules; a rule already on the device is sent with ModifyRules.
		if( isNewRule )
		{
			sendObjectInZoneConfig( objectInZoneRule, vAnalyticsConfigToken, capabilities );
		}
		else
		{
			sendModifiedObjectInZoneRule( objectInZoneRule, vAnalyticsConfigToken, capabilities );
		}
	}

	private static Config getObjectInZoneRule( OnvifCapabilities capabilities )
	{
		GetRulesResponse getRulesResponse = capabilities.getAnalyticsService().invoker( new GetRules(), GetRulesResponse.class )
				.withClass( ZoneList.class ).invoke();
		List<Config> rules = getRulesResponse.getRule();
		// Matches on the type's local part only, ignoring case and namespace. If several rules
		// match, findAny does not fix which one is returned.
		return rules.stream().filter( rule -> rule.getType().getLocalPart().equalsIgnoreCase( "ObjectInZone" ) ).findAny().orElse( null );
	}

	private static Config setUpObjectInZoneRule( OnvifCapabilities capabilities, String vAnalyticsConfigToken )
	{
		List<ConfigDescription> ruleDescriptionList = getRuleDescriptionList( capabilities, vAnalyticsConfigToken );
		// Reusing the device's own QName gives the new rule the namespace the device advertises
		// for ObjectInZone.
		QName qname = ruleDescriptionList.stream().filter( desc -> desc.getName().getLocalPart().equalsIgnoreCase( "ObjectInZone" ) )
				.findAny().map( ConfigDescription::getName ).orElse( null );
		Config objectInZoneRule = null;
		if( qname != null )
		{
			objectInZoneRule = new Config();
			objectInZoneRule.setName( OBJECT_IN_ZONE_RULE_NAME );
			objectInZoneRule.setType( qname );
			objectInZoneRule.setParameters( new ItemList() );
		}
		return objectInZoneRule;
	}

	private static void setXSizeAndYSize( AdvancedAnalyticZones advancedAnalyticZones, ItemList ruleParameters )
	{
		ItemList.SimpleItem xSize = new ItemList.SimpleItem();
		xSize.setName( "XSize" );
		xSize.setValue( advancedAnalyticZones.getXSize().toString() );
		ItemList.SimpleItem ySize = new ItemList.SimpleItem();
		ySize.setName( "YSize" );
		ySize.setValue( advancedAnalyticZones.getYSize().toString() );
		// Removing first keeps each name to a single entry. For example, an existing "xsize"=320
		// is dropped and "XSize"=640 is added.
		ruleParameters.getSimpleItem().removeIf( i -> i.getName().equalsIgnoreCase( "XSize" ) || i.getName().equalsIgnoreCase( "YSize" ) );
		ruleParameters.getSimpleItem().add( xSize );
		ruleParameters.getSimpleItem().add( ySize );
	}

	private static void setZones( ZoneList zoneList, ItemList ruleParameters )
	{
		ItemList.ElementItem zoneElement = new ItemList.ElementItem();
		zoneElement.setName( "Zones" );
		zoneElement.setAny( zoneList );
		// Any previous Zones element is removed case-insensitively, so the rule carries only the
		// new zone list.
		ruleParameters.getElementItem().removeIf( e -> e.getName().equalsIgnoreCase( "Zones" ) );
		ruleParameters.getElementItem().add( zoneElement );
	}

	private static void sendObjectInZoneConfig( Config objectInZoneRule, String vAnalyticsConfigToken, OnvifCapabilities capabilities )
	{
		CreateRules createRules = new CreateRules();
		createRules.setConfigurationToken( vAnalyticsConfigToken );
		createRules.getRule().add( objectInZoneRule );
		// ZoneList is bound so the zone list held in the element item can be marshalled into the
		// request.
		capabilities.getAnalyticsService().invoker( createRules, CreateRulesResponse.class ).withClass( ZoneList.class ).invoke();
	}

	private static void sendModifiedObjectInZoneRule( Config objectInZoneRule, String vAnalyticsConfigToken, OnvifCapabilities capabilities )
	{
		ModifyRules modifyRules = new ModifyRules();
		modifyRules.setConfigurationToken( vAnalyticsConfigToken );
		modifyRules.getRule().add( objectInZoneRule );
		capabilities.getAnalyticsService().invoker( modifyRules, ModifyRulesResponse.class ).withClass( ZoneList.class ).invoke();
	}

	private static String getVideoAnalyticsToken( OnvifCapabilities capabilities )
	{
		GetVideoAnalyticsConfigurationsResponse getVACResponse = capabilities.getMedia1Service()
				.invoker( new GetVideoAnalyticsConfigurations(), GetVideoAnalyticsConfigurationsResponse.class ).invoke();
		// Takes one configuration from the response, or returns null when the device reports none,
		// which callers treat as no analytics support.
		VideoAnalyticsConfiguration videoAnalyticsConfig = getVACResponse.getConfigurations().stream().findAny().orElse( null );
		if( videoAnalyticsConfig == null )
		{
			return null;
		}
		return videoAnalyticsConfig.getToken();
	}

	private static List<ConfigDescription> getRuleDescriptionList( OnvifCapabilities capabilities, String vAnalyticsConfigToken )
	{
		GetSupportedRules supportedRulesRequest = new GetSupportedRules();
		supportedRulesRequest.setConfigurationToken( vAnalyticsConfigToken );
		GetSupportedRulesResponse getSupportedRulesResponse = capabilities.getAnalyticsService()
				.invoker( supportedRulesRequest, GetSupportedRulesResponse.class ).invoke();
		// Rule descriptions are scoped to the given configuration token.
		return getSupportedRulesResponse.getSupportedRules().getRuleDescription();
	}

}

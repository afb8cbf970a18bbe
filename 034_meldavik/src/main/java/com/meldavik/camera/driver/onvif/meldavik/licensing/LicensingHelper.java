package com.meldavik.camera.driver.onvif.meldavik.licensing;

import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.LicenseFeature;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.schemas.onvif.licensing._1.GetLicense;
import com.meldavik.schemas.onvif.licensing._1.GetLicenseResponse;
import com.meldavik.schemas.onvif.licensing._1.InstallLicense;
import com.meldavik.schemas.onvif.licensing._1.InstallLicenseResponse;
import com.meldavik.schemas.onvif.licensing._1.LicensableFeatures;
import com.meldavik.schemas.onvif.licensing._1.RemoveLicense;
import com.meldavik.schemas.onvif.licensing._1.RemoveLicenseResponse;
import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.crypto.CryptoUtil;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.onvif.ver20.analytics.wsdl.GetServiceCapabilities;
import org.onvif.ver20.analytics.wsdl.GetServiceCapabilitiesResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicensingHelper
{
	/**
	 * Decoded by prepareKey and appended as the final key segment.
	 */
	private static final String Pepper = "PEPPER_BASE64_PLACEHOLDER";
	private static final String Newline_Tag = "\n";
	private static final String Feature_Start_Tag = "#<" + Newline_Tag;
	private static final String Feature_End_Tag = "#/>" + Newline_Tag;
	private static final String Activation_Id_Tag = "#Activation_Id:";
	private static final String Installation_Date_Tag = "#Installation_Date:";
	private static final String Version_Feature_Tag = "#Version:";
	private static final String Enable_Feature_Tag = "ENABLE ";
	// DOTALL lets a match span multiple lines
	private static final Pattern FeaturePattern = Pattern.compile( "#<(.*?)#/>", Pattern.DOTALL );
	/**
	 * Fields must appear in this exact order, each ending with a newline, as written by
	 * prepareLicense; any reordering there breaks parsing here.
	 */
	private static final Pattern ContentPattern = Pattern.compile(
			Activation_Id_Tag + "(.*)" + Newline_Tag +
			Installation_Date_Tag + "(.*)" + Newline_Tag +
			Version_Feature_Tag + "(.*)" + Newline_Tag +
			Enable_Feature_Tag + "(.*)" + Newline_Tag, Pattern.DOTALL );
	private static final Logger LOG = LoggerFactory.getLogger( LicensingHelper.class );

	private LicensingHelper()
	{
	}

	/**
	 * Get the features that are licensable by this camera.
	 *
	 * @param capabilities - the onvif capabilities of the device.
	 *
	 * @return a set of features that are licensable to the device.  If the request fails, this function will return
	 * an empty set.
	 */
	public static ImmutableSet<String> getLicensableFeatures( final OnvifCapabilities capabilities )
	{
		try
		{
			if( !capabilities.supportsAnalytics() )
			{
				// Camera doesn't have a service that contains the licensableFeatures capability
				LOG.debug( "Analytics is not enabled. Won't return any licensable features." );
				return ImmutableSet.of();
			}

			// Get licensableFeatures, keep only names that map to a known FeatureName
			GetServiceCapabilitiesResponse servicesResponse = capabilities.getAnalyticsService().
					invoker( new GetServiceCapabilities(), GetServiceCapabilitiesResponse.class )
					.withClass( LicensableFeatures.class )
					.invoke();
			if( servicesResponse.getCapabilities() == null )
			{
				// Camera returned null capabilities, return empty set
				return ImmutableSet.of();
			}

			// The capabilities carry vendor extensions as untyped any elements; the first
			// LicensableFeatures instance is used.
			Optional<LicensableFeatures> licensableFeatures = servicesResponse.getCapabilities().getAny().stream()
					.filter( LicensableFeatures.class::isInstance )
					.findAny()
					.map( LicensableFeatures.class::cast );

			if( licensableFeatures.isEmpty() )
			{
				// Can't get licensable features, return empty set
				return ImmutableSet.of();
			}

			// Names that FeatureName cannot parse are dropped silently, so an unknown device
			// feature never reaches callers.
			return licensableFeatures.get().getFeatureName().stream()
					.filter( l -> FeatureName.fromString( l ).isPresent() )
					.collect( Collectors.collectingAndThen( Collectors.toSet(), ImmutableSet::copyOf) );
		}
		catch( Exception e )
		{
			LOG.warn( "Unable to get licensable features from device {}", capabilities.getHost(), e );
			return ImmutableSet.of();
		}
	}

	/**
	 * Get the features that are currently licensed to this camera.
	 *
	 * @param capabilities      - the onvif capabilities of the device.
	 * @param deviceInfo - the DeviceInformation class for the device.
	 *
	 * @return a set of LicenseFeatures that are currently licensed by the device.  If the request fails,
	 * this function will return an empty set.
	 */
	public static ImmutableSet<LicenseFeature> getLicensedFeatures( final OnvifCapabilities capabilities, final DeviceInformation deviceInfo )
	{
		try
		{
			// Every failure path, including exceptions, returns an empty set, so callers cannot
			// tell "no licences" from "could not read".
			if( !capabilities.supportsMeldavikLicensing() )
			{
				LOG.debug( "Licensing is not enabled. Won't return any licensed features." );
				return ImmutableSet.of();
			}

			// Need to decrypt license file, which requires the camera's model number, serial number, and MAC address.
			String cameraModelNumber = deviceInfo.getModelNumber();
			String cameraSerialNumber = deviceInfo.getSerialNumber();
			String cameraMacAddress = deviceInfo.getMacAddress();

			// All three values feed the key; a missing one would give a key that cannot decrypt
			// the file.
			if( StringUtils.isNullOrEmptyOrWhitespace( cameraModelNumber ) || 
					StringUtils.isNullOrEmptyOrWhitespace( cameraSerialNumber ) || 
					StringUtils.isNullOrEmptyOrWhitespace( cameraMacAddress ) )
			{
				LOG.warn( "One of the arguments required to decrypt license file is null or empty- Model: {}; Serial Number {}; MAC Address {}", 
						cameraModelNumber, cameraSerialNumber, cameraMacAddress );
				return ImmutableSet.of();
			}

			GetLicenseResponse licenseResponse = capabilities.getMeldavikLicensingService()
					.invoker( new GetLicense(), GetLicenseResponse.class )
					.invoke();
			if( licenseResponse == null )
			{
				LOG.warn( "Received a null license response object after a GetLicense device call." );
				return ImmutableSet.of();
			}

			String license = licenseResponse.getLicenseFile();

			if( StringUtils.isNullOrEmptyOrWhitespace( license ) )
			{
				LOG.debug( "License file is empty." );
				return ImmutableSet.of();
			}

			String key = prepareKey( cameraModelNumber, cameraSerialNumber, cameraMacAddress );
			// The key must be built the same way as in installFeatures or decryption fails and the
			// catch returns an empty set.
			return parseLicenseFeature( CryptoUtil.decryptString( license, key, true ) );
		}
		catch( Exception e )
		{
			LOG.warn( "Unable to get licensed features from device {}", capabilities.getHost(), e );
			return ImmutableSet.of();
		}
	}

	/**
	 * Installs the set of features passed in to the camera.
	 *
	 * @param capabilities      - the onvif capabilities of the device.
	 * @param features          - the features to be installed to the camera.
	 * @param deviceInfo - the DeviceInformation class for the device.
	 *
	 * @return true if the license file was successfully installed to the camera, false otherwise.
	 */
	public static boolean installFeatures( final OnvifCapabilities capabilities, final Set<LicenseFeature> features, final DeviceInformation deviceInfo )
	{
		try
		{
			if( !capabilities.supportsMeldavikLicensing() )
			{
				LOG.debug( "Licensing is not enabled. Won't install any features." );
				return false;
			}

			// An empty set is refused here; removing all licences goes through removeAllFeatures
			// instead.
			if( features.isEmpty() )
			{
				LOG.warn( "No features passed to license." );
				return false;
			}

			// Need to encrypt license file, which requires the camera's model number, serial number, and MAC address.
			String cameraModelNumber = deviceInfo.getModelNumber();
			String cameraSerialNumber = deviceInfo.getSerialNumber();
			String cameraMacAddress = deviceInfo.getMacAddress();

			if( StringUtils.isNullOrEmptyOrWhitespace( cameraModelNumber ) || 
					StringUtils.isNullOrEmptyOrWhitespace( cameraSerialNumber ) || 
					StringUtils.isNullOrEmptyOrWhitespace( cameraMacAddress ) )
			{
				LOG.warn( "One of the arguments required to encrypt license file is null or empty- Model: {}; Serial Number {}; MAC Address {}", 
						cameraModelNumber, cameraSerialNumber, cameraMacAddress );
				return false;
			}

			String key = prepareKey( cameraModelNumber, cameraSerialNumber, cameraMacAddress );
			final InstallLicense installLicense = new InstallLicense();
			// The plaintext format must stay parseable by parseLicenseFeature, since
			// getLicensedFeatures reads it back with the same key.
			installLicense.setLicenseFile( CryptoUtil.encryptString( prepareLicense( features ), key, true ) );

			capabilities.getMeldavikLicensingService().invoker( installLicense, InstallLicenseResponse.class ).invoke();
			// If no exceptions were thrown, installation was successful
			return true;
		}
		catch( Exception e )
		{
			LOG.warn( "Unable to apply license to device {}", capabilities.getHost(), e );
			return false;
		}
	}

	/**
	 * Remove all features on the camera.
	 *
	 * @param capabilities - the onvif capabilities of the device.
	 *
	 * @return true if all features were successfully removed from the camera, false otherwise.
	 */
	public static boolean removeAllFeatures( final OnvifCapabilities capabilities )
	{
		if( !capabilities.supportsMeldavikLicensing() )
		{
			return false;
		}

		// Put in RemoveLicense object
		final RemoveLicense removeLicense = new RemoveLicense();

		// Send off request and wait for response
		capabilities.getMeldavikLicensingService().invoker( removeLicense, RemoveLicenseResponse.class ).invoke();

		return true;
	}

	/**
	 * Prepares the string that will be passed to InstallLicense.
	 *
	 * @param licenses - the set of licenses to be included in the string.
	 *
	 * @return formatted string of license features.
	 */
	static String prepareLicense( final Set<LicenseFeature> licenses )
	{
		StringBuilder sb = new StringBuilder();
		for( LicenseFeature lf : licenses )
		{
			sb.append( Feature_Start_Tag );

			sb.append( Activation_Id_Tag );
			sb.append( lf.getActivationId() );
			sb.append( Newline_Tag );

			sb.append( Installation_Date_Tag );
			sb.append( lf.getInstallationDate() );
			sb.append( Newline_Tag );

			sb.append( Version_Feature_Tag );
			sb.append( lf.getVersion() );
			sb.append( Newline_Tag );

			sb.append( Enable_Feature_Tag );
			sb.append( lf.getName() );
			sb.append( Newline_Tag );

			sb.append( Feature_End_Tag );
			// Adds an extra blank line between blocks; FeaturePattern ignores text outside the
			// tags.
			sb.append( Newline_Tag );
		}
		return sb.toString();
	}

	/**
	 * Parses each individual license feature from the decrypted license file string.
	 *
	 * @param decryptedLicense - the decrypted license file retrieved from the camera.
	 *
	 * @return a set of LicenseFeatures from the decrypted license.
	 */
	static ImmutableSet<LicenseFeature> parseLicenseFeature( final String decryptedLicense )
	{
		final Set<LicenseFeature> features = new HashSet<>();

		Matcher featureMatcher = FeaturePattern.matcher( decryptedLicense );

		// Parse each feature and create LicenseFeature object
		while( featureMatcher.find() )
		{
			String featureString = featureMatcher.group( 1 );
			// Whitespace-only content between the tags is skipped.
			if( StringUtils.isNullOrEmptyOrWhitespace( featureString ) )
			{
				// Empty feature, continue (shouldn't get this, but just in case)
				continue;
			}
			LicenseFeature lf = parseFeatureContent( featureString );
			if( lf != null )
			{
				// Duplicate features collapse according to LicenseFeature equality.
				features.add( lf );
			}
		}
		return ImmutableSet.copyOf( features );
	}

	// Private helper to parse each Feature
	private static LicenseFeature parseFeatureContent( String featureString )
	{
		Matcher contentMatcher = ContentPattern.matcher( featureString );
		if( contentMatcher.find() )
		{
			String activationId = contentMatcher.group( 1 );
			// An unparseable date throws here; the exception is not caught inside parsing, so in
			// getLicensedFeatures one bad block makes the whole result empty.
			DateTime installationDate = DateTime.parse( contentMatcher.group( 2 ) );
			String version = contentMatcher.group( 3 );
			String featureName = contentMatcher.group( 4 );
			// A block with a blank ENABLE name is dropped while other blocks still load.
			if( StringUtils.isNullOrEmptyOrWhitespace( featureName ) )
			{
				// Empty feature, do not add to the set of features
				return null;
			}
			return new LicenseFeature( featureName, activationId, installationDate, version );
		}
		else
		{
			// Bad line pattern, do not add to the set of features
			return null;
		}
	}

	/**
	 * Create the key used in the encryption or decryption of the license file.
	 * <p>
	 * In addition to the pepper (base64 string), the key is a delimited string of the camera's
	 * model number, serial number, and MAC address.  The colons in the MAC address passed in also
	 * have to be removed and the string has to be lower case.
	 *
	 * @param cameraModelNumber  - the model number of the camera.  Retrieved in device information.
	 * @param cameraSerialNumber - the serial number of the camera.  Retrieved in device information.
	 * @param cameraMacAddress   - the MAC address of the camera.  Retrieved in device information.
	 *
	 * @return a key used for encrypting or decrypting information on the camera.
	 */
	static String prepareKey( final String cameraModelNumber, final String cameraSerialNumber, final String cameraMacAddress )
	{
		return new StringBuilder( cameraModelNumber )
				.append( "\t" )
				.append( cameraSerialNumber )
				.append( "\t" )
				.append( cameraMacAddress.replaceAll( ":", "" ).toLowerCase() )
				.append( "\t" )
				.append( StringUtils.base64Decode( Pepper ) )
				.toString();
	}
}

package com.meldavik.vms.business.api;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.LicenseSup;
import com.meldavik.vms.serenity.types.LicenseSupEvent;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.SupEventTypeEnum;
import com.meldavik.vms.vxs.db.types.LicenseSupEventInfo;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Interface representing the design for {@link Licensing} implementations.
 */
@Cardinality(optional = true)
public interface Licensing {

    /**
     * This id uses the same dashed style as FeatureName strings, but it does not match any
     * constant's toString(). P2_LITE_EXT renders as "P2-LITE-EXT", so fromString on this id
     * returns empty, and code that needs a FeatureName must map it separately. Keep the exact text
     * stable, because it is compared as a plain string id wherever activation ids are handled.
     * This interface is marked optional by Cardinality, so callers must tolerate no implementation
     * being bound and should not assume this constant implies licensing is active.
     */
    public static final String P2_LITE_LICENSE_ACTIVATION_ID = "P2-LITE";

    /**
     * A method to determine if a system is fully licensed. Take note that a
     * fully licensed system is not necessarily in compliance.
     *
     * @return True if there is enough "space" on all license tables to push
     *         additional mappings. In other words, a system is fully licensed
     *         if it has adequate counts on all necessary tables and does not
     *         have expired counts.
     */
    public boolean isSystemLicensed();

    /**
     * Identifies whether or not this system has an active TrafficXpert license.
     *
     * @return True if there is an active TrafficXpert license. Otherwise, false
     *         if there is no TrafficXpert license or it is expired.
     */
    public boolean hasActiveTrafficXpertLicense();

    /**
     * Generates an "activation key" for a specific feature and count that can
     * be used to request a license from the licensing server.
     *
     * @param featureName
     *            The {@link FeatureName} to request a license for.
     * @param count
     *            The number of feature units to request.
     * @return An activation key that identifies the requested feature.
     */
    public String createActivation(String featureName,
                                   int count);

    /**
     * Generates a capability request blob that's used to generate the xml.
     *
     * @param activationId
     *            The activation id to get the capability request.
     *
     * @return The n byte request blob. null if no such activationId is
     *         available
     */
    public byte[] getCapabilityRequest(String activationId);

    /**
     * Automatically activates the given activation key with the online
     * licensing API and stores the given feature and count.
     *
     * @param activationKey
     *            The activation key to attempt to activate.
     * @param installedCameras
     *            The current number of installed cameras prior to activation.
     *            This checks the current count against the maximum count to
     *            ensure that the key has not be used to violate the permitted
     *            camera count. Ignored for features other than ProDevice.
     * @param uri
     *            The uri of the activation service
     *
     * @return The set of features supported by this activation.
     *
     */
    public Set<String> autoActivate(String activationKey,
                                    int installedCameras,
                                    URI uri);

    /**
     * Adds a new license for all relevant features.
     *
     * @param license
     *            The license xml content.
     * @return The set of features activated by this license.
     */
    public Set<String> addLicense(byte[] license);

    /**
     * Attempts to commission the device with the license manager. The final result of the call
     * is a {@link CommissionResponseEnum}.
     *
     * @param resourceId
     *            The device id to commission.
     * @return The result of the request to commission the device.
     */
    public CommissionResponseEnum commission(String resourceId);

    /**
     * Attempts to commission the devices with the license manager. The final result of the call
     * is a {@link CommissionResponseEnum} next to each id.
     * <p>
     * Optimized Version of the other commission method 
     *
     * @param ids
     *            The device ids to commission.
     * @return The result of the request to commission next to each device
     *         in the order the id's are.
     */
    public LinkedHashMap<ResourceRef, CommissionResponseEnum> commission(ImmutableList<ResourceRef> ids);

    /**
     * Decommissions device from the license manager.
     *
     * @param deviceId
     *            The device id to decommission.
     * @return True if the device was decommissioned. Otherwise, false.
     */
    public boolean decommission(String deviceId);

    /**
     * Decommissions the list of devices from the license manager.
     *
     * @param deviceIds
     * @return List of Ids not successfully decommissioned.
     */
    public List<String> decommission(Collection<String> deviceIds);

    /**
     * Gets all of the commissions as a set of string ids.
     *
     * @return The set of commissions devices.
     */
    public Set<String> getAllCommissionedDeviceIds();

    /**
     * Synchronously updates the commission and license mappings from the
     * underlying database.
     */
    public void refresh();

	/**
     * Updates the activation for the given feature.
     * 
     * @param feature
     */
    public void expire(String feature);

    /**
     * Determines if the given server can enable a given channel
     * 
     * @param channelId
     * @return true if the channel can be enabled.
     */
    public boolean allowEnableChannel(String channelId);

    /**
     * Obtains the maximum number of servers allowed in the cluster
     * based on the VX-CLS-SR activation code count
     * @return the activation code count for VX-CLS-SR or zero if none present
     */
    public int getClusterMaxSize();

    /**
     * Records a Supervision usage event.
     *
     * @param usageCount
     *          the number of Supervision licenses being used.
     * @param eventType
     *          the type of the event
     */
    public void recordSupEvent(double usageCount, SupEventTypeEnum eventType);
    
    /**
     * Evaluates the creation of a analytic session and updates used count
     * by the number of behaviors configured as real time alert behaviors
     * per session.
     */
    public void evaluateCreationOfAnalyticSessionAndUpdateUsedCountIfNeeded();

    /**
     * Evaluates the deletion of a analytic session and updates used count by
     * the number of behaviors configured as real time alert behaviors
     * per session.
     */
    public void evaluateDeletionOfAnalyticSessionAndUpdateUsedCountIfNeeded();

    /**
     * The caller supplies the conversion from the stored LicenseSupEventInfo record to the
     * LicenseSupEvent API type. This keeps the licensing implementation from depending on how
     * events are presented, and lets each caller shape the events it returns. The function is
     * applied to each stored supervision event the implementation includes, so it should not
     * return null and should have no side effects. getSupUsedCount reports usage keyed by feature
     * string, so keys follow the dashed form from FeatureName.toString(), for example
     * "E2-1C-SUP1", rather than the enum names.
     */
    public LicenseSup getLicenseSup(Function<LicenseSupEventInfo, LicenseSupEvent> fnGetsLicenseSupEvent);
	
	/**
     * Get the used counts for all the Supervision features that
     * track their usages
     * 
     * @return map of the supported Supervision features vs their usage count
     */
    public Map<String, Integer> getSupUsedCount();

}

package com.meldavik.vms.util.services;

import com.google.common.collect.ImmutableList;

/**
 * Manages operating system services. Timeouts are in seconds; 0 means wait without limit.
 */
public interface ServicesUtil {

    /**
     * Creates a service that the operating system restarts autoRestartDelaySecs after it fails.
     *
     * @throws ServiceException if the service could not be created.
     */
    void createService(String serviceName, String exeCmd, ImmutableList<String> cmdOptions, int timeoutInSecs,
                       int autoRestartDelaySecs, ServiceStartupTypeEnum startupType) throws ServiceException;

    /**
     * Creates a service through a service wrapper that restarts the program autoRestartDelaySecs
     * after it exits, for whatever reason.
     *
     * @throws ServiceException if the service could not be created.
     */
    void createWrappedService(String serviceName, String exeCmd, ImmutableList<String> cmdOptions,
                              int timeoutInSecs, int autoRestartDelaySecs, ServiceStartupTypeEnum startupType)
            throws ServiceException;

    /**
     * @throws ServiceException if the service could not be started.
     */
    void startService(String serviceName, int timeoutInSecs) throws ServiceException;

    /**
     * @throws ServiceException if the service could not be stopped.
     */
    void stopService(String serviceName, int timeoutInSecs) throws ServiceException;

    /**
     * Stops and starts the service without waiting for either.
     *
     * @throws ServiceException if the restart could not be set going.
     */
    void restartServiceAsync(String serviceName) throws ServiceException;

    /**
     * @throws ServiceException if the service could not be deleted.
     */
    void deleteService(String serviceName, int timeoutInSecs) throws ServiceException;

    /**
     * The service's status; {@link ServiceStatusEnum#doesNotExist} for a service that is not there.
     *
     * @throws ServiceException if the status could not be determined.
     */
    ServiceStatusEnum getStatus(String serviceName) throws ServiceException;

    /**
     * @throws ServiceException if the startup type could not be set.
     */
    void setServiceStartupType(String serviceName, ServiceStartupTypeEnum serviceStartupType)
            throws ServiceException;
}

package com.meldavik.vms.common.util;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.util.services.ServiceException;

/**
 *  Class for managing Platform-specific services.
 */
public interface ServicesUtil {

    /**
     * Create a service.
     *
     * @param serviceName The service name should be alphanumeric.
     * @param exeCmd The execute command required to start the service.
     * @param cmdOptions The service's execute command options.
     * @param timeoutInSecs the maximum time to wait for service creation.
     *                      0 means wait indefinitely, i8.e. no timeout.
     * @throws ServiceException if the service could not be created.
     */
    void createService(String serviceName, String exeCmd, ImmutableList<String> cmdOptions, int timeoutInSecs) throws ServiceException;


    /**
     * Create an auto restart service.
     *
     * @param serviceName The service name should be alphanumeric.
     * @param exeCmd The execute command required to start the service.
     * @param cmdOptions The service's execute command options.
     * @param timeoutInSecs the maximum time to wait for service creation.
     *                      0 means wait indefinitely, i8.e. no timeout.
     * @throws ServiceException if the service could not be created.
     */
    void createAutoRestartService(String serviceName, String exeCmd, ImmutableList<String> cmdOptions, int timeoutInSecs) throws ServiceException;


    /**
     * Start a service.
     *
     * @param serviceName The service name should be alphanumeric.
     * @param timeoutInSecs the maximum time to wait for service creation.
     *                      0 means wait indefinitely, i8.e. no timeout.
     * @throws ServiceException if the service could not be started.
     */
    void startService(String serviceName, int timeoutInSecs) throws ServiceException;

    /**
     * Stop a service.
     *
     * @param serviceName The service name should be alphanumeric.
     * @param timeoutInSecs the maximum time to wait for service creation.
     *                      0 means wait indefinitely, i8.e. no timeout.
     * @throws ServiceException if the service could not be stopped.
     */
    void stopService(String serviceName, int timeoutInSecs) throws ServiceException;

    /**
     * Restart a service Async
     *
     * @param serviceName The service name should be alphanumeric.
     * @throws ServiceException if the service could not be started or stopped
     */
    void restartServiceAsync(String serviceName) throws ServiceException;


    /**
     * Delete a service.
     *
     * @param serviceName The service name should be alphanumeric.
     * @param timeoutInSecs the maximum time to wait for service creation.
     *                      0 means wait indefinitely, i8.e. no timeout.
     * @throws ServiceException if the service could not be deleted.
     */
    void deleteService(String serviceName, int timeoutInSecs) throws ServiceException;


    /**
     * Return the service status.
     *
     * If the service does not exist ServiceStatusEnum.doesNotExist will be returned.
     *
     * @param serviceName The service name should be alphanumeric.
     * @return The service status.
     * @throws ServiceException if the status could not be determined.
     */
    ServiceStatusEnum getStatus(String serviceName) throws ServiceException;
}

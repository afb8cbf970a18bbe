/*
 * Unix counterpart of the service interface in which no operation is supported. Every method fails
 * at once with an IllegalStateException from checkState(false), before any argument is examined,
 * so no service command is ever run and no ServiceException is thrown.
 */
package com.meldavik.vms.common.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.util.services.ServiceException;

public class UnixServicesUtil implements ServicesUtil {

    @Override
    public void createService(String serviceName, String exeCmd, ImmutableList<String> cmdOptions, int timeoutInSecs) throws ServiceException {
        // Parameters are ignored, so even null arguments produce the same IllegalStateException.
        Preconditions.checkState(false);
    }

    @Override
    public void createAutoRestartService(String serviceName, String exeCmd, ImmutableList<String> cmdOptions, int timeoutInSecs) throws ServiceException {
        Preconditions.checkState(false);
    }

    @Override
    public void startService(String serviceName, int timeoutInSecs) throws ServiceException {
        Preconditions.checkState(false);
    }

    @Override
    public void stopService(String serviceName, int timeoutInSecs) throws ServiceException {
        Preconditions.checkState(false);
    }

    @Override
    public void restartServiceAsync(String serviceName) throws ServiceException {
        Preconditions.checkState(false);
    }

    @Override
    public void deleteService(String serviceName, int timeoutInSecs) throws ServiceException {
        Preconditions.checkState(false);
    }

    @Override
    public ServiceStatusEnum getStatus(String serviceName) throws ServiceException {
        Preconditions.checkState(false);
        // Never reached after the failed check; it is there only because the method must return a
        // value.
        return null;
    }

}

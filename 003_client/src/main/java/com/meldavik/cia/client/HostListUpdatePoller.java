/*
 * Reads the current list of Core servers from CoreGateway on each call to onInterval and merges
 * their IP addresses into the HostListManager. That merge may rewrite the CoreGateway config file.
 * When the device lookup returns nothing, or returns an empty list, the managed host list is left
 * unchanged and a warning is logged.
 */
package com.meldavik.cia.client;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.meldavik.vms.common.datamodel.serenity.DeviceTypeEnum;
import com.meldavik.vms.common.internalApi.datamodel.InternalDeviceV1;
import com.meldavik.vms.common.util.PeriodicExecutor;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread responsible for periodically polling Core servers for an updated list of hosts for load balancing purposes.
 */
class HostListUpdatePoller extends PeriodicExecutor
{
  private static final Logger LOG = LoggerFactory.getLogger(HostListUpdatePoller.class);
  private final CoreGateway coreGateway;
  private final HostListManager hostListManager;

  HostListUpdatePoller(final CoreGateway coreGateway, final HostListManager hostListManager, final long initialDelay,
      final long interval, final TimeUnit timeUnit)
  {
    super(initialDelay, interval, timeUnit);
    this.coreGateway = checkNotNull(coreGateway);
    this.hostListManager = checkNotNull(hostListManager);
  }

  @Override
  protected void onInterval()
  {
    final Optional<ImmutableList<InternalDeviceV1>> coreDevicesOpt = coreGateway.getDevicesDelegate()
        .getDevices(DeviceTypeEnum.CORE_SERVER);
    // An absent result means the lookup itself failed, which is a different case from an empty
    // list of servers.
    if (coreDevicesOpt.isPresent())
    {
      final ImmutableList<InternalDeviceV1> coreDevices = coreDevicesOpt.get();
      // The servers' order is kept, and mergeHosts appends any new hosts in this order.
      final List<String> updatedHosts = Lists.newLinkedList();
      for (final InternalDeviceV1 coreDevice : coreDevices)
      {
        updatedHosts.add(coreDevice.getIpAddress().toString());
      }
      // Skipping an empty list matters: mergeHosts calls retainAll with the new list, and an empty
      // list would remove every managed host and write an empty host entry to the config.
      if (!updatedHosts.isEmpty())
      {
        LOG.debug("Received new Core servers list: {}. Merging with managed host list.", updatedHosts);
        hostListManager.mergeHosts(updatedHosts);
      }
      else
      {
        LOG.warn("There were no Core servers returned. Not updating CoreGateway config.");
      }
    }
    else
    {
      LOG.warn("There was an issue getting the updated list of Core servers. Not updating CoreGateway config.");
    }
  }
}

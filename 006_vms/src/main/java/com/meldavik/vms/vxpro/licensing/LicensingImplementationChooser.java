/*
 * Creates or updates an OSGi configuration when it activates: the com.meldavik.vms.licensing PID
 * on Windows and the Linux-suffixed PID elsewhere. The Windows PID is the configurationPid that
 * LicensingImpl requires, so on Windows this supplies the configuration that lets that component
 * start.
 */
package com.meldavik.vms.vxpro.licensing;

import com.meldavik.vms.util.platform.SystemUtils;

import java.io.IOException;
import java.util.Hashtable;

import org.joda.time.DateTime;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class LicensingImplementationChooser {
    private static final Logger LOG = LoggerFactory.getLogger(LicensingImplementationChooser.class);
    private ConfigurationAdmin configAdmin;

    @Reference
    public void bindConfigurationAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    @Activate
    public void start() throws IOException {
        Hashtable<String, Object> props = new Hashtable<>();
        // The start time is the only property set. Updating the configuration makes Configuration
        // Admin deliver it to components bound to that PID.
        props.put("Start", DateTime.now().toString());
        String pid;
        if (SystemUtils.IS_WINDOWS) {
            pid = "com.meldavik.vms.licensing";
        } else {
            pid = "com.meldavik.vms.licensing.linux";
        }
        Configuration configuration = configAdmin.getConfiguration(pid, null);
        configuration.update(props);
        LOG.info("Starting {}", pid);
    }
}

/*
 * Shell command that lists every camera device in the data store. It prints each device's ID, IP
 * and driver between banner lines.
 */
package com.meldavik.vms.db.util;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;

import java.util.List;

import org.apache.felix.service.command.Descriptor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered as a Felix shell command, meldavik:devices, so it is reached by reflection rather than
 * direct calls.
 */
@SuppressWarnings("unused")
@Component(service = Object.class,
        property =
        {"osgi.command.scope:String=meldavik",
         "osgi.command.function:String=devices"})
public class DevicesCommand {

    private DataStore dataStore;

    // Declarative Services binds the mandatory DataStore here before the command can run.
    @Reference
    protected void setApplicationService(final DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Descriptor("List devices that are in the data store")
    public void devices() {
        // Any Throwable, including a failure partway through the list, is caught and its stack
        // trace printed, so lines already printed stay on the console.
        try {
            List<CameraDeviceInfo> devices = dataStore.readAll(CameraDeviceInfo.class);
            System.out.println("----------------- Devices -----------------");
            for (CameraDeviceInfo device : devices) {
                System.out.println("Device: " + device.getId());
                System.out.println("    IP:     " + device.getIp().toString());
                System.out.println("    Driver: " + device.getDriver().toString());
            }
            System.out.println("--------------- End Devices ---------------");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}

/*
 * Stand-in for the receiver of UPnP GENA event notifications sent by NSM network storage managers
 * (outside appliances whose protocol the tree does not show). No NSM is subscribed to, so it
 * receives nothing.
 */
package com.meldavik.vms.recordermanager.nsm;

public class GenaEventHandler {
}

/*
 * Turns device inserts, updates and removals reported by the data store into Change messages and
 * passes them to the shared change listener, which broadcasts them to the subscribed streams.
 * start registers this hook with the data store and stop unregisters it, so callbacks arrive only
 * between the two calls. Each callback passes a supplier rather than a finished message, so the
 * message is built later, when the listener's processor runs notifyStream, and it is submitted
 * under the device id.
 */
package com.meldavik.vms.pelcotools.changeStream;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.grpc.Change;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.pelcotools.utils.DeviceToProto;
import com.meldavik.vms.util.osgi.ConfigUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcast Change messages to reflect modifications to devices.
 */
@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class DeviceChangeNotifier implements DbHook<DeviceDbObject> {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceChangeNotifier.class);

    private ChangeEventListenerImpl changeListener;
    private DataStore dataStore;

    @Inject
    public DeviceChangeNotifier(ChangeEventListenerImpl changeListener, DataStore dataStore) {
        this.changeListener = changeListener;
        this.dataStore = dataStore;
    }

    @Activate
    public void start() {
        // Callbacks for DeviceDbObject changes start arriving from here on, so changeListener must
        // already be usable by this point.
        dataStore.registerDbHook(DeviceDbObject.class, this);
    }

    @Deactivate
    public void stop() {
        dataStore.unregisterDbHook(DeviceDbObject.class, this);
    }

    @Override
    public void postInsert(DeviceDbObject entity) {
        // The lambda captures the entity, but toChangeProto reads the device back from the store
        // when the supplier is called, so the message shows the stored state at send time.
        changeListener.publish(entity.getId(), () -> toChangeProto(entity, Change.Type.Add));
    }

    @Override
    public void postUpdate(DeviceDbObject original, DeviceDbObject modified) {
        // This logs only when COMMISSIONED is among the changed fields and the new value is true;
        // a change to false, or to another field, logs nothing.
        if (modified.hasModifiedFields(DeviceDbObject.Field.COMMISSIONED)
                && modified.isCommissioned() == Boolean.TRUE) {
            LOG.debug("Device [{}] was commissioned", original.getId());
        }

        // The message is built from modified, which toChangeProto then re-reads by identity, so
        // the fields come from the store, not from either argument.
        changeListener.publish(original.getId(), () -> toChangeProto(modified, Change.Type.Update));
    }

    @Override
    public void postRemove(DeviceDbObject entity) {
        changeListener.publish(entity.getId(), () -> toChangeProto(entity, Change.Type.Delete));
    }

    private Change toChangeProto(DeviceDbObject object, Change.Type changeType) {
        // A deleted device can no longer be read back, so only Delete uses the object as passed.
        if (changeType != Change.Type.Delete) {
            // If the row is gone by the time the supplier runs, for example after an update
            // followed quickly by a removal, this throws IllegalStateException inside notifyStream
            // before any observer is sent anything.
            object = dataStore.readOne(DeviceDbObject.class, object.identity()).orElseThrow(IllegalStateException::new);
        }

        return DeviceToProto.toChangeProto(object, changeType);
    }
}

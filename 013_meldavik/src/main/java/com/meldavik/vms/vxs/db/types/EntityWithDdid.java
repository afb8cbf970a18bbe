package com.meldavik.vms.vxs.db.types;

import com.meldavik.vms.db.api.EntityWithId;

import java.util.Optional;

/**
 * Entity that a device driver reports as part of a device: a data source, an alarm input or a relay output. Besides
 * its own id it keeps the id the driver gave it (ddid) and its position among the device's entities of the same kind,
 * so that a driver change can match the stored rows to the newly reported ones.
 */
public abstract class EntityWithDdid extends EntityWithId {

    /**
     * @return the id the device driver reports for this entity, if known.
     */
    public abstract Optional<String> getDdid();

    /**
     * @return this entity
     */
    public abstract EntityWithDdid setDdid(String ddid);

    /**
     * @return the position of this entity among the device's entities of its kind, if known.
     */
    public abstract Optional<Integer> getPositionalIndex();

    /**
     * @return this entity
     */
    public abstract EntityWithDdid setPositionalIndex(Integer positionalIndex);

    /**
     * The key the driver knows this entity by: its ddid, or its id where the driver gave none.
     */
    public String getDdidOrId() {
        return getDdid().orElse(getId());
    }
}

package com.meldavik.vms.db.jpa;

import com.meldavik.vms.db.api.EntityBase;

import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;

/**
 * Default entity listener of every persistence unit (META-INF/orm.xml): hands the entity life cycle events to the
 * data store's transaction block, which reports them to the registered DbHooks at commit.
 */
public class DbHookEntityListener {

    @PostLoad
    public void postLoad(Object entity) {
        if (entity instanceof EntityBase) {
            JpaDataStoreImpl.postLoad((EntityBase) entity);
        }
    }

    @PostPersist
    public void postPersist(Object entity) {
        if (entity instanceof EntityBase) {
            JpaDataStoreImpl.postPersist((EntityBase) entity);
        }
    }

    @PostRemove
    public void postRemove(Object entity) {
        if (entity instanceof EntityBase) {
            JpaDataStoreImpl.postRemove((EntityBase) entity);
        }
    }
}

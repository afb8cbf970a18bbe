/*
 * Checks out one resource from each wrapped pool in list order and returns a single Resource whose
 * close passes every collected resource to Resource::close through Suppressor. tx.end() is reached
 * only when every pool's checkout has returned; the rollback action registered first closes the
 * resources gathered so far.
 */
package com.meldavik.vms.util.resources;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiPool implements ResourcePool {
    private static final Logger LOG = LoggerFactory.getLogger(MultiPool.class);

    private ImmutableList<ResourcePool> pools;

    public MultiPool(Collection<ResourcePool> pools) {
        LOG.debug("Creaing multipool");
        this.pools = ImmutableList.copyOf(pools);
    }

    @Override
    public Resource tryCheckout(long time, TimeUnit unit) {
        List<Resource> resources = new ArrayList<>(pools.size());
        // The lambda captures the resources list itself, so it closes whatever has been added by
        // the time it runs, not a snapshot.
        Resource retResource = () -> Suppressor.start()
                                               .doSuppressedForEach(resources, Resource::close)
                                               .finish();

        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            tx.registerRollbackAction(() -> retResource.close());

            pools.forEach(p -> resources.add(p.tryCheckout(time, unit)));

            tx.end();
        }

        return retResource;
    }
}

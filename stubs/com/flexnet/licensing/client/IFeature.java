// Stand-in for the FlexNet licence client (com.flexnet), which no registry serves: only the
// members the project calls (see shared deps.md and README.md, stubs/). Its server side always
// refuses: no activation succeeds, no licence is made, nothing passes a licence check.

package com.flexnet.licensing.client;

import java.util.Date;

/**
 * A feature granted by a capability response.
 */
public interface IFeature {

    String getName();

    String getVersion();

    String getVendorString();

    boolean isPerpetual();

    /**
     * The expiry time of a feature that is not perpetual.
     */
    Date getExpiration();

    long getAvailableAcquisitionCount();

    /**
     * When the licence server issued the feature.
     */
    Date getIssued();
}

// Stand-in for the FlexNet licence client (com.flexnet), which no registry serves: only the
// members the project calls (see shared deps.md and README.md, stubs/). Its server side always
// refuses: no activation succeeds, no licence is made, nothing passes a licence check.

package com.flexnet.licensing.client;

import java.util.List;

/**
 * The features a processed capability response grants.
 */
public interface ICapabilityResponseData {

    List<IFeature> getFeatures();
}

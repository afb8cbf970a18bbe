/*
 * Marks resource collections that may carry an optional collection header.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.google.common.base.Optional;

public interface SerenityResourceCollection {    
    Optional<CollectionHeader> getCollectionHeader();    
}

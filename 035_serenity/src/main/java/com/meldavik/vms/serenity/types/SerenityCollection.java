package com.meldavik.vms.serenity.types;

import java.util.List;
import java.util.Optional;

/**
 * A collection resource: a page of items with a header telling where the page lies in the whole
 * (and the "next" link to the following page).
 */
public interface SerenityCollection {

    Optional<CollectionHeader> getCollectionHeader();

    List<? extends SerenityResource> getItems();
}

/*
 * Callback turning one page of items and its header into the response resource, with the caller's
 * opaque value passed along.
 */
package com.meldavik.vms.serenity.handler.paging;

import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.util.List;

@FunctionalInterface
public interface CollectionFinalizer<R extends SerenityResource> {
    SerenityResource finish(List<R> page, CollectionHeader header, Object opaque);
}

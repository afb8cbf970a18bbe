/*
 * Lets an entity hold tags that can be added, removed, cleared and listed.
 */
package com.meldavik.vms.vxs.db.types;

import java.util.Set;

public interface Taggable {

  Taggable addTags(TagInfo tag);

  Taggable removeTags(TagInfo tag);

  Taggable clearTags();

  Set<TagInfo> getTags();
}

/*
 * Converts stored tags into API Tag objects, with links filtered by permission. translate gates
 * the whole tag on read permission, using the owner's user id as parent id, then delegates to
 * translateNoAuthCheck, which callers can also use directly to skip that gate. getFilteredLinks
 * builds the link map. The Authorization arrives by method injection through bindAuthorization
 * after construction, so getAuth returns null until that has run.
 */
package com.meldavik.vms.serenity.translator;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.ui.TagsHandler;
import com.meldavik.vms.serenity.handler.user.UsersHandler;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Tag;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class TagTranslator extends TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(TagTranslator.class);

    private Authorization auth;

    public TagTranslator() {
        super(ResourceTypeEnum.TAG);
    }

    @Inject
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    public Optional<Tag> translate(TagInfo tag) {
        // A tag without an owner is checked with an empty parent id.
        if (filterItem(tag, tag.getId(), tag.getOwner().map(UserInfo::getId))) {
            return Optional.of(translateNoAuthCheck(tag));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Expects the tag to have a name, because getName().get() throws NoSuchElementException when
     * it is absent. The parent id is null for a tag with no parent. The owner is set as a UPN only
     * when an owner exists and is otherwise left unset.
     */
    public Tag translateNoAuthCheck(TagInfo tag) {
        LOG.debug("Translating tag {}", tag);
        final Tag.Builder tagBuilder = Tag.builder()
                .id(tag.getId())
                .name(tag.getName().get())
                .folder(tag.isFolder())
                .parentId(tag.getParent().map(TagInfo::getId).orElse(null))
                .systemId(SystemIdProvider.getSystemId())
                .lastModified(tag.getLastModified())
                .addLinks(getFilteredLinks(tag));
        tag.getOwner().map(UserUtil::makeUpn).ifPresent(upn -> tagBuilder.owner(upn));

        return tagBuilder.build();
    }

    /**
     * The builder uses the owner's id as parent id for every own-link check. The user link is
     * added only when an owner exists and that user is permitted under the relation's operation.
     * Of the seven own links added last, several share the same tag URI, but each is kept only if
     * the operation tied to its own relation is permitted.
     */
    public Map<SerenityRelationEnum, URI> getFilteredLinks(TagInfo tag) {
        final String id = tag.getId();
        final LinkBuilder builder = new LinkBuilder(tag, id, tag.getOwner().map(UserInfo::getId));
        tag.getOwner().ifPresent(u ->
                builder.addOtherLink(ResourceTypeEnum.USER, u, u.getId(), Optional.empty(),
                        SerenityRelationEnum.MELDAVIK_REL_USER, UsersHandler.createUriForSingleUser(u.getId())));

        // The parent link is added only for folders that have a parent. A non-folder tag never
        // gets MELDAVIK_REL_PARENT, even when its parent is set.
        if (tag.isFolder() && tag.getParent().isPresent()) {
            builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_PARENT,
                    TagsHandler.createUriForTag(tag.getParent().get().getId()));
        }

        return builder.addOwnLink(SerenityRelationEnum.SELF, TagsHandler.createUriForTag(id))
                .addOwnLink(SerenityRelationEnum.EDIT, TagsHandler.createUriForTag(id))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, TagsHandler.createUriForTag(id))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_LINK, TagsHandler.createUriToLinkTag(id))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_RESOURCES, TagsHandler.createUriForTagResources(id))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_RESOURCE_REFS, TagsHandler.createUriForResourceRefs(id))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_UNLINK, TagsHandler.createUriToUnlinkTag(id))
                .build();
    }

}

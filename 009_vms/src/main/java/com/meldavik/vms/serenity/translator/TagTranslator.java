/*
 * Turns stored tag records into API Tag resources for the context user. Tags that user may not
 * read are dropped, and each kept tag carries only the links the user may follow. The
 * Authorization is bound by the component framework and handed to TranslatorBase through getAuth,
 * whose checks run against the TAG type set in the constructor.
 */
package com.meldavik.vms.serenity.translator;

import com.meldavik.vms.auth.api.Authorization;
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
import java.util.stream.Stream;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = TagTranslator.class)
public class TagTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(TagTranslator.class);
    private Authorization auth;

    public TagTranslator() {
        super(ResourceTypeEnum.TAG);
    }

    @Reference
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    /**
     * Unreadable tags map to empty and are dropped, so the output can be shorter than the input,
     * while the order of the remaining tags is kept.
     */
    public Stream<Tag> translate(Stream<TagInfo> tagStream) {
        return tagStream.map(this::translate).filter(Optional::isPresent).map(Optional::get);
    }

    public Optional<Tag> translate(TagInfo tag) {
        // Makes the READ check on the tag, passing the owner's id as parent id when there is an
        // owner and an empty parent otherwise.
        if (filterItem(tag, tag.getId(), tag.getOwner().map(UserInfo::getId))) {
            LOG.debug("translating {}", tag);
            // The tag name must be present, because get() on an empty name throws
            // NoSuchElementException.
            Tag.Builder tagBuilder = Tag.builder()
                                        .id(tag.getId())
                                        .name(tag.getName().get())
                                        .systemId(SystemIdProvider.getSystemId())
                                        .lastModified(tag.getLastModified())
                                        .addLinks(getFilteredLinks(tag));
            // The owner is optional; a tag without one is built with no owner set.
            tag.getOwner().map(UserUtil::makeUpn).ifPresent(upn -> tagBuilder.owner(upn));
            
            return Optional.of( tagBuilder.build() );
        }
        return Optional.empty();
    }

    /**
     * Every link is subject to permission. The owner link is checked against the USER type for
     * that user. The own links are checked with the CRUD operation of each relation. SELF, EDIT
     * and MELDAVIK_REL_DELETE share one URI. Each relation is added at most once, because a repeated
     * key makes build fail.
     */
    public Map<SerenityRelationEnum, URI> getFilteredLinks(TagInfo tag) {
        String id = tag.getId();
        // Own links are checked against TAG for this tag with the owner's id as parent, the same
        // arguments as the READ check in translate.
        LinkBuilder builder = new LinkBuilder(tag, id, tag.getOwner().map(UserInfo::getId));
        // This link is added before the own links, and ImmutableMap keeps insertion order, so the
        // owner link comes first whenever it is present.
        tag.getOwner().ifPresent(u ->
            builder.addOtherLink(ResourceTypeEnum.USER, u, u.getId(), Optional.empty(), SerenityRelationEnum.MELDAVIK_REL_USER, UsersHandler.createUriForSingleUser(u.getId()))
        );
        return builder
            .addOwnLink(SerenityRelationEnum.SELF, TagsHandler.createUriForTag(id))
            .addOwnLink(SerenityRelationEnum.EDIT, TagsHandler.createUriForTag(id))
            .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, TagsHandler.createUriForTag(id))
            .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_LINK, TagsHandler.createUriToLinkTag(id))
            .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_MERGE, TagsHandler.createUriToMergeTag(id))
            .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_RESOURCES, TagsHandler.createUriForTagResources(id))
            .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_UNLINK, TagsHandler.createUriToUnlinkTag(id))
        .build();
    }
}

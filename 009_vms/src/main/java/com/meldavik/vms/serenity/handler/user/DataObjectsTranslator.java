/*
 * Converts stored DataObjectInfo rows into DataObject resources for the handlers, leaving out rows
 * for which the inherited rejectItem returns true and trimming links through filterLinks. Both
 * checks get the object's id and its owner's id, if any, and work with the Authorization that
 * getAuth returns.
 */
package com.meldavik.vms.serenity.handler.user;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.DataObject;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.vxs.db.types.DataObjectInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataObjectsTranslator extends TranslatorBase
{
    private static final Logger LOG = LoggerFactory.getLogger(DataObjectsTranslator.class);
    private Authorization auth;

    public DataObjectsTranslator(final Authorization authRef)
    {
        super(ResourceTypeEnum.DATA_OBJECT);
        LOG.debug("Creating data object translator");
        auth = authRef;
    }

    public Stream<DataObject> translate(final Stream<DataObjectInfo> objects)
    {
        // Applies the single-object translate to each item and drops empty results, so the output
        // can be shorter than the input, or empty.
        return objects.map(this::translate).filter(Optional::isPresent).map(Optional::get);
    }

    public Optional<DataObject> translate(final DataObjectInfo object)
    {
        // The owner id is passed as an Optional, and unowned objects pass an empty one.
        if (rejectItem(object, object.getId(), object.getOwner().map(UserInfo::getId)))
        {
            return Optional.empty();
        }

        // The owner is shown as the user's UPN, and an unowned object gets a null owner.
        return Optional.of(
                DataObject.builder()
                        .id(object.getId())
                        .data(object.getData())
                        .owner(object.getOwner().map(UserUtil::makeUpn).orElse(null))
                        .clientType(object.getClientType())
                        .addLinks(filterLinks(object, object.getId(), object.getOwner().map(UserInfo::getId),
                                getLinks(object)))
                        .systemId(SystemIdProvider.getSystemId())
                        .lastModified(object.getLastModified())
                        .build()
        );
    }

    private Map<SerenityRelationEnum, URI> getLinks(final DataObjectInfo object)
    {
        final ImmutableMap.Builder<SerenityRelationEnum, URI> builder = SerenityLinks.builder();
        // Self, edit and delete all point to the same single-object URI, since those actions are
        // different HTTP methods on it.
        builder.put(SerenityRelationEnum.SELF, DataObjectsHandler.createLinkForSingleObject(object.getId()))
                .put(SerenityRelationEnum.EDIT, DataObjectsHandler.createLinkForSingleObject(object.getId()))
                .put(SerenityRelationEnum.MELDAVIK_REL_DELETE, DataObjectsHandler.createLinkForSingleObject(object.getId()));

        // Only owned objects get a link to their user.
        if (object.getOwner().isPresent())
        {
            builder.put(SerenityRelationEnum.MELDAVIK_REL_USER,
                    UsersHandler.createUriForSingleUser(object.getOwner().get().getId()));
        }

        return builder.build();
    }

    @Override
    protected Authorization getAuth()
    {
        // Hands the constructor's Authorization to TranslatorBase.
        return auth;
    }
}

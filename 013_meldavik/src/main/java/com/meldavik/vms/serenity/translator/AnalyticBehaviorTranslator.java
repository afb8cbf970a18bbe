/*
 * Maps analytic behaviors between the stored record, the API AnalyticBehavior, and the
 * NewAnalyticBehavior creation body. One translate builds the API view with links, and the other
 * builds a record from a creation request within a given session, applying defaults. patch applies
 * a client patch to a record in place. translateForCreation and translateForPatch go the other
 * way, turning a local record into a creation body or into a minimal diff against a remote
 * behavior. Both the creation-request path and patch default enabled to true and sensitivity to
 * 50.
 */
package com.meldavik.vms.serenity.translator;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.analyticbehaviors.AnalyticBehaviorsHandler;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.AnalyticBehavior;
import com.meldavik.vms.serenity.types.NewAnalyticBehavior;
import com.meldavik.vms.serenity.types.ObjectCounter;
import com.meldavik.vms.serenity.types.ObjectZone;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AnalyticBehaviorTranslator extends TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(AnalyticBehaviorTranslator.class);

    private final Authorization auth;

    @Inject
    public AnalyticBehaviorTranslator(Authorization auth) {
        super(ResourceTypeEnum.ANALYTIC_BEHAVIOR);

        this.auth = auth;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    public AnalyticBehavior translate(AnalyticBehaviorInfo obj) {

        AnalyticBehavior a = AnalyticBehavior.builder()
                .id(obj.getId())
                .behaviorType(obj.getBehaviorType())
                .objectCounter(obj.getObjectCounter().orElse(null))
                .objectZone(obj.getObjectZone().orElse(null))
                .enabled(obj.isEnabled())
                .name(obj.getName().orElse(null))
                .objectType(obj.getObjectType())
                .sensitivity(obj.getSensitivity())
                .severity(obj.getSeverity().orElse(null))
                .systemId(SystemIdProvider.getSystemId())
                .lastModified(obj.getLastModified())
                .addLinks(buildLinks(obj))
                .build();

        LOG.debug("Translated {} to {}", obj, a);

        return a;
    }

    private Map<SerenityRelationEnum, URI> buildLinks(AnalyticBehaviorInfo obj) {
        // The record's analytic session supplies the parent id handed to LinkBuilder, so the
        // session must be set.
        LinkBuilder links = new LinkBuilder(obj, obj.getId(), Optional.of(obj.getAnalyticSession().getId()));

        URI singleUri = AnalyticBehaviorsHandler.createUriForSingleBehavior(obj);

        // SELF, EDIT and DELETE all point at the same single-behavior URI.
        links.addOwnLink(SerenityRelationEnum.SELF, singleUri)
            .addOwnLink(SerenityRelationEnum.EDIT, singleUri)
            .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, singleUri);

        return links.build();
    }

    public AnalyticBehaviorInfo translate(NewAnalyticBehavior obj, AnalyticSessionInfo session) {

        // orElse evaluates its argument eagerly, so a random UUID is generated even when the
        // request has an id; it is used only when the id is absent. Missing enabled becomes true
        // and missing sensitivity becomes 50.
        AnalyticBehaviorInfo info = AnalyticBehaviorInfo.builder()
                .id(obj.getId().orElse(UUID.randomUUID().toString()))
                .behaviorType(obj.getBehaviorType())
                .objectCounter(obj.getObjectCounter().orElse(null))
                .objectZone(obj.getObjectZone().orElse(null))
                .enabled(obj.isEnabled().orElse(Boolean.TRUE))
                .name(obj.getName().orElse(null))
                .objectType(obj.getObjectType())
                .sensitivity(obj.getSensitivity().orElse(50))
                .severity(obj.getSeverity().orElse(null))
                .analyticSession(session)
                .build();

        return info;
    }

    public void patch(AnalyticBehavior.Patch patch, AnalyticBehaviorInfo info) {

        // A field is written only when the patch sets it. A field set to empty is cleared, except
        // that enabled resets to true and sensitivity resets to 50.
        patch.getObjectZone().ifSet(v -> info.setObjectZone(v.orElse(null)));
        // Nothing to patch for counters
        patch.isEnabled().ifSet(v -> info.setEnabled(v.orElse(Boolean.TRUE)));
        patch.getName().ifSet(v -> info.setName(v.orElse(null)));
        // An empty object type is ignored rather than cleared, so the record keeps its current
        // type.
        patch.getObjectType().ifSet(v -> v.ifPresent(o -> info.setObjectType(o)));
        patch.getSensitivity().ifSet(v -> info.setSensitivity(v.orElse(50)));
        patch.getSeverity().ifSet(v -> info.setSeverity(v.orElse(null)));
        // A changed behavior is found by the analytic server's next incremental sync.
        info.setLastModified(DateTime.now());
    }

    /**
     * The enabled flag comes from the caller rather than the record, so the creation body can
     * differ from the stored value.
     */
    public NewAnalyticBehavior translateForCreation(AnalyticBehaviorInfo info, boolean enabled) {

        NewAnalyticBehavior behavior = NewAnalyticBehavior.builder()
            .behaviorType(info.getBehaviorType())
            .objectCounter(info.getObjectCounter().orElse(null))
            .objectZone(info.getObjectZone().orElse(null))
            .enabled(enabled)
            .id(info.getId())
            .name(info.getName().orElse(null))
            .objectType(info.getObjectType())
            .sensitivity(info.getSensitivity())
            .severity(info.getSeverity().orElse(null))
            .build();

        return behavior;
    }

    /**
     * Builds a patch holding only the fields where the local record differs from the remote. For
     * example, local sensitivity 70 against remote 50 adds sensitivity 70. When every field
     * matches, the patch has no keys and an empty Optional is returned.
     */
    public Optional<AnalyticBehavior.Patch> translateForPatch(AnalyticBehaviorInfo local, AnalyticBehavior remote, boolean enabled) {

        AnalyticBehavior.Patch.Builder patchBuilder = AnalyticBehavior.Patch.builder();

        // The Optionals are compared as wholes, so present versus empty and differing values both
        // count as changes. A value cleared locally is sent as null.
        if (!local.getObjectCounter().equals(remote.getObjectCounter())) {
            patchBuilder.objectCounter(local.getObjectCounter().orElse(null));
        }

        if (!local.getObjectZone().equals(remote.getObjectZone())) {
            patchBuilder.objectZone(local.getObjectZone().orElse(null));
        }

        // A remote without an enabled value never equals, so enabled is then sent.
        if (!Boolean.valueOf(enabled).equals(remote.isEnabled().orElse(null))) {
            patchBuilder.enabled(enabled);
        }

        if (!local.getName().equals(remote.getName())) {
            patchBuilder.name(local.getName().orElse(null));
        }

        if (!local.getObjectType().equals(remote.getObjectType())) {
            patchBuilder.objectType(local.getObjectType());
        }

        // The remote sensitivity is unwrapped to null before comparing, so an absent remote value
        // always counts as different and the local value is sent.
        if (!local.getSensitivity().equals(remote.getSensitivity().orElse(null))) {
            patchBuilder.sensitivity(local.getSensitivity());
        }

        if (!local.getSeverity().equals(remote.getSeverity())) {
            patchBuilder.severity(local.getSeverity().orElse(null));
        }

        AnalyticBehavior.Patch patch = patchBuilder.build();

        if (patch.getPatchKeys().isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(patch);
    }
}

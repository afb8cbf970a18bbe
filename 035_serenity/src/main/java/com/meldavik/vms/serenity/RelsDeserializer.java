package com.meldavik.vms.serenity;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Reads "_links" for a resource that declares its own relations: each relation name is looked up
 * in the resource's Rel enum first and among the shared relations (self, edit, ...) after that.
 * Unknown relations are skipped. Resources subclass it with a no-argument constructor that hands
 * over their enum's lookup, so it can be named in @JsonDeserialize.
 */
public class RelsDeserializer<T extends Enum<?> & SerenityRel> extends StdDeserializer<ImmutableMap<SerenityRel, URI>> {
    private static final long serialVersionUID = 1L;

    private final transient EnumUtil<T> util;

    public RelsDeserializer(EnumUtil<T> util) {
        super(ImmutableMap.class);
        this.util = util;
    }

    @Override
    public ImmutableMap<SerenityRel, URI> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        Map<SerenityRel, URI> links = new LinkedHashMap<>();
        LinksDeserializer.readLinks(parser, context, this::resolve, links);
        return ImmutableMap.copyOf(links);
    }

    /**
     * The resource's own relation wins over a shared one of the same name.
     */
    Optional<? extends SerenityRel> resolve(String name) {
        Optional<T> own = util.toEnum(name);
        if (own.isPresent()) {
            return own;
        }
        return SerenityRelationEnum.fromString(name);
    }
}

package com.meldavik.vms.serenity;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads "_embedded" for a resource that declares its own relations: {"relation": {resource}, ...}.
 * Relations resolve as in RelsDeserializer; each embedded resource is read as the class its
 * relation leads to, or by its own "_type" when the relation names no class. Unknown relations are
 * skipped.
 */
public class EmbedDeserializer<T extends Enum<?> & SerenityRel> extends StdDeserializer<Map<SerenityRel, SerenityResource>> {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(EmbedDeserializer.class);

    private final transient RelsDeserializer<T> rels;

    public EmbedDeserializer(EnumUtil<T> util) {
        super(Map.class);
        this.rels = new RelsDeserializer<>(util);
    }

    @Override
    public Map<SerenityRel, SerenityResource> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        Map<SerenityRel, SerenityResource> embedded = new LinkedHashMap<>();
        if (!parser.isExpectedStartObjectToken()) {
            context.handleUnexpectedToken(Map.class, parser);
            return embedded;
        }
        for (String name = parser.nextFieldName(); name != null; name = parser.nextFieldName()) {
            JsonToken valueToken = parser.nextToken();
            Optional<? extends SerenityRel> rel = rels.resolve(name);
            if (!rel.isPresent() || valueToken == JsonToken.VALUE_NULL) {
                LOG.debug("Skipping embedded [{}]", name);
                parser.skipChildren();
                continue;
            }
            Class<? extends SerenityResource> target = rel.get().getRelationClass().orElse(SerenityResource.class);
            embedded.put(rel.get(), context.readValue(parser, target));
        }
        return embedded;
    }
}

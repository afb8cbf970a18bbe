package com.meldavik.vms.serenity;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a resource's "_links" object, {"relation": "uri", ...}, keyed by the shared relations.
 * A relation this side does not know is skipped, so a newer server's links do not break reading.
 */
public class LinksDeserializer extends StdDeserializer<ImmutableMap<SerenityRelationEnum, URI>> {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(LinksDeserializer.class);

    public LinksDeserializer() {
        super(ImmutableMap.class);
    }

    @Override
    public ImmutableMap<SerenityRelationEnum, URI> deserialize(JsonParser parser, DeserializationContext context)
            throws IOException {
        Map<SerenityRelationEnum, URI> links = new LinkedHashMap<>();
        readLinks(parser, context, name -> SerenityRelationEnum.fromString(name), links);
        return ImmutableMap.copyOf(links);
    }

    /**
     * Walks the fields of the "_links" object the parser stands on, putting each known relation with
     * its URI; a repeated relation keeps the later URI.
     */
    static <R> void readLinks(JsonParser parser, DeserializationContext context,
            java.util.function.Function<String, Optional<? extends R>> resolver, Map<R, URI> links) throws IOException {
        if (!parser.isExpectedStartObjectToken()) {
            context.handleUnexpectedToken(Map.class, parser);
            return;
        }
        for (String name = parser.nextFieldName(); name != null; name = parser.nextFieldName()) {
            JsonToken valueToken = parser.nextToken();
            Optional<? extends R> rel = resolver.apply(name);
            if (!rel.isPresent() || valueToken == JsonToken.VALUE_NULL) {
                LOG.debug("Skipping link [{}]", name);
                parser.skipChildren();
                continue;
            }
            links.put(rel.get(), URI.create(parser.getValueAsString()));
        }
    }
}

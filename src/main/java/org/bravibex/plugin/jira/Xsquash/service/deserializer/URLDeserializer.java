/*
 * Reads a links object as a tree and returns the text under "self"."href"; e.g.
 * {"self":{"href":"u"}} gives "u".
 */
package org.bravibex.plugin.jira.Xsquash.service.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Handles the URL deserialization from the embedded "self" link reference in json.
 */
public class URLDeserializer extends JsonDeserializer<String> {
    @Override
    public String deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {

        JsonNode node = jsonParser.readValueAsTree();
        // get is used at both levels, so "self" and its "href" must both be present.
        return node.get("self").get("href").asText();
    }
}

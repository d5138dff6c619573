/*
 * Builds a SquashAttachmentModel from one attachment JSON object. The "id" field is required and
 * read as a long. The href is copied from "_links"."self"."href" only when every level of that
 * path exists.
 */
package org.bravibex.plugin.jira.Xsquash.service.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashAttachmentModel;

public class SquashAttachmentDeserializer extends JsonDeserializer<SquashAttachmentModel> {

    private static final String ATTACHMENT_FIELD_ID = "id";
    private static final String ATTACHMENT_FIELD_HREF = "href";
    private static final String ATTACHMENT_FIELD_LINKS = "_links";
    private static final String ATTACHMENT_FIELD_SELF = "self";

    @Override
    public SquashAttachmentModel deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
        JsonNode attachmentNode = jsonParser.readValueAsTree();
        SquashAttachmentModel attachment = new SquashAttachmentModel();

        // Set ID
        attachment.setId(attachmentNode.get(ATTACHMENT_FIELD_ID).asLong());

        // Extract URL from _links node
        JsonNode linksNode = attachmentNode.get(ATTACHMENT_FIELD_LINKS);

        // Each level is checked before descending, so an attachment without links keeps whatever
        // href the no-arg constructor leaves instead of throwing; e.g. {"id":3} gives id 3 and no
        // href set.
        if (linksNode != null && linksNode.has(ATTACHMENT_FIELD_SELF)) {
            JsonNode selfNode = linksNode.get(ATTACHMENT_FIELD_SELF);
            if (selfNode.has(ATTACHMENT_FIELD_HREF)) {
                JsonNode hrefNode = selfNode.get(ATTACHMENT_FIELD_HREF);
                attachment.setHref(hrefNode.asText());
            }
        }

        return attachment;
    }
}

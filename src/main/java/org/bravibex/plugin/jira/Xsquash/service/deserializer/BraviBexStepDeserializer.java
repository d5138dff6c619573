/*
 * Turns one test step JSON object into a BraviBexStepModel through Jackson: deserialize reads the
 * object as a tree, always sets the id, then branches on the "_type" text. Action steps get an
 * action, an expected result and an attachment list built by extractAttachment. Call steps get
 * their flags, the called test case name or resource id, and an optional dataset name. Keyword
 * steps get one HTML action string built from keyword, action, data table, doc string and comment,
 * with escapeHtml applied to the last three. Any other type yields a model with only the id set.
 */
package org.bravibex.plugin.jira.Xsquash.service.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Named;

import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashAttachmentModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.BraviBexStepModel;

@Named
public class BraviBexStepDeserializer extends JsonDeserializer<BraviBexStepModel> {

    /**
     * JSON field names; most are read with get, which returns null for an absent field, so those
     * fields must be present in the step object.
     */
    private static final String TEST_CASE_JSON_ID_FIELD = "id";
    private static final String TEST_CASE_JSON_NAME_FIELD = "name";
    private static final String TEST_CASE_JSON_SUB_TYPE_FIELD = "_type";
    private static final String TEST_CASE_JSON_ACTION_STEP_FIELD = "action-step";
    private static final String TEST_CASE_JSON_ACTION_STEP_ACTION_FIELD = "action";
    private static final String TEST_CASE_JSON_ACTION_STEP_ATTACHMENT_FIELD = "attachments";
    private static final String TEST_CASE_JSON_ACTION_STEP_ATTACHMENT_FIELD_ID = "id";
    private static final String TEST_CASE_JSON_ACTION_STEP_ATTACHMENT_FIELD_HREF = "href";
    private static final String TEST_CASE_JSON_ACTION_STEP_ATTACHMENT_FIELD_LINKS = "_links";
    private static final String TEST_CASE_JSON_ACTION_STEP_ATTACHMENT_FIELD_SELF = "self";
    private static final String TEST_CASE_JSON_ACTION_STEP_EXPECTED_RESULT_FIELD = "expected_result";
    private static final String TEST_CASE_JSON_CALL_STEP_FIELD = "call-step";
    private static final String TEST_CASE_JSON_CALL_STEP_CALL_TEST_CASE_FIELD = "called_test_case";
    private static final String TEST_CASE_JSON_CALL_STEP_CALL_DATASET_FIELD = "called_dataset";
    private static final String TEST_CASE_JSON_CALL_STEP_DELEGATE_PARAMETER_FIELD = "delegate_parameter_values";
    private static final String TEST_CASE_JSON_RESOURCE_ID_FIELD = "resource_id";
    private static final String TEST_CASE_JSON_TEST_CASE_FIELD = "test-case";
    private static final String TEST_CASE_JSON_KEYWORD_STEP_FIELD = "keyword-step";
    private static final String TEST_CASE_JSON_KEYWORD_STEP_KEYWORD_FIELD = "keyword";
    private static final String TEST_CASE_JSON_KEYWORD_STEP_ACTION_FIELD = "action";
    private static final String TEST_CASE_JSON_KEYWORD_STEP_DATATABLE_FIELD = "datatable";
    private static final String TEST_CASE_JSON_KEYWORD_STEP_DOCSTRING_FIELD = "docstring";
    private static final String TEST_CASE_JSON_KEYWORD_STEP_COMMENT_FIELD = "comment";

    /**
     * Markers that frame the doc string and start each comment line in the built keyword action.
     */
    private static final String KEYWORD_DOCSTRING_MARKER = "\"\"\"";
    private static final String KEYWORD_COMMENT_MARKER = "#";

    // HTML escapes for the angle brackets of the keyword step texts
    private static final String HTML_OPEN_BRACKET = "&lt;";
    private static final String HTML_CLOSE_BRACKET = "&gt;";

    @Override
    public BraviBexStepModel deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        JsonNode testStepNode = jsonParser.readValueAsTree();
        BraviBexStepModel testStep = new BraviBexStepModel();

        testStep.setId(testStepNode.get(TEST_CASE_JSON_ID_FIELD).asLong());

        // The "_type" value picks the branch ("action-step", "call-step" or "keyword-step"); the
        // "action" key is read by both the action and keyword branches.
        switch (testStepNode.get(TEST_CASE_JSON_SUB_TYPE_FIELD).asText()) {
            case TEST_CASE_JSON_ACTION_STEP_FIELD:
                testStep.setAction(testStepNode.get(TEST_CASE_JSON_ACTION_STEP_ACTION_FIELD).asText());
                testStep.setResult(testStepNode.get(TEST_CASE_JSON_ACTION_STEP_EXPECTED_RESULT_FIELD).asText());

                // path, unlike get, returns a missing node when "attachments" is absent, and
                // iterating that node yields nothing, so such a step gets an empty list instead of
                // failing.
                JsonNode attachmentsNode = testStepNode.path(TEST_CASE_JSON_ACTION_STEP_ATTACHMENT_FIELD);
                List<SquashAttachmentModel> attachments = StreamSupport.stream(attachmentsNode.spliterator(), false)
                        .map(this::extractAttachment)
                        .collect(Collectors.toList());

                testStep.setAttachments(attachments);
                break;
            case TEST_CASE_JSON_CALL_STEP_FIELD:
                testStep.setCallStep(true);
                JsonNode calledTestCaseNode = testStepNode.get(TEST_CASE_JSON_CALL_STEP_CALL_TEST_CASE_FIELD);
                // A called entry whose own "_type" is "test-case" is identified by its "name"; any
                // other type keeps only its numeric "resource_id".
                if (calledTestCaseNode.get(TEST_CASE_JSON_SUB_TYPE_FIELD).asText().equals(TEST_CASE_JSON_TEST_CASE_FIELD)) {
                    testStep.setCalledTestCase(true);
                    testStep.setCalledTestCaseName(calledTestCaseNode.get(TEST_CASE_JSON_NAME_FIELD).asText());
                } else {
                    //Otherwise keep the "resource_id" of the called test case
                    testStep.setCalledResourceId(calledTestCaseNode.get(TEST_CASE_JSON_RESOURCE_ID_FIELD).asLong());
                }

                testStep.setHasDelegatedParameters(testStepNode.get(TEST_CASE_JSON_CALL_STEP_DELEGATE_PARAMETER_FIELD).asBoolean());
                JsonNode calledDatasetNode = testStepNode.get(TEST_CASE_JSON_CALL_STEP_CALL_DATASET_FIELD);
                // isNull matches an explicit JSON null, so "called_dataset" must be present; when
                // it is null the dataset name stays unset.
                if (!calledDatasetNode.isNull()) {
                    testStep.setCalledDataSetName(calledDatasetNode.get(TEST_CASE_JSON_NAME_FIELD).asText());
                }
                break;
            case TEST_CASE_JSON_KEYWORD_STEP_FIELD:
                //Build the Action String
                StringBuilder builder = new StringBuilder();

                //Add the Keyword
                String keyword = testStepNode.get(TEST_CASE_JSON_KEYWORD_STEP_KEYWORD_FIELD).asText();
                builder.append(keyword).append(" ");

                //Add the Action Word
                String action = testStepNode.get(TEST_CASE_JSON_KEYWORD_STEP_ACTION_FIELD).asText().replaceAll("<", HTML_OPEN_BRACKET).replaceAll(">", HTML_CLOSE_BRACKET);
                builder.append(action);
                JsonNode datatableNode = testStepNode.get(TEST_CASE_JSON_KEYWORD_STEP_DATATABLE_FIELD);
                // Only a present, non-null, non-empty data table is added, on a new HTML line with
                // each newline turned into <br/>; e.g. "|a|\n|b|" appends "<br/>|a|<br/>|b|".
                if (!datatableNode.isNull() && !datatableNode.asText().isEmpty()) {
                    //Add the Data Table
                    builder.append("<br/>").append(escapeHtml(datatableNode.asText()).replaceAll("\n", "<br/>"));
                }

                JsonNode docstringNode = testStepNode.get(TEST_CASE_JSON_KEYWORD_STEP_DOCSTRING_FIELD);
                // The doc string sits between two triple-quote markers, each on its own HTML line;
                // e.g. "x\ny" appends <br/>"""<br/>x<br/>y<br/>""".
                if (!docstringNode.isNull() && !docstringNode.asText().isEmpty()) {
                    //Add the Doc String
                    builder.append("<br/>").append(KEYWORD_DOCSTRING_MARKER).append("<br/>").append(escapeHtml(docstringNode.asText()).replaceAll("\n", "<br/>")).append("<br/>").append(KEYWORD_DOCSTRING_MARKER);
                }

                JsonNode commentNode = testStepNode.get(TEST_CASE_JSON_KEYWORD_STEP_COMMENT_FIELD);
                // Every comment line starts with the marker because each newline becomes <br/>
                // followed by '#'; e.g. "a\nb" appends <br/>#a<br/>#b.
                if (!commentNode.isNull() && !commentNode.asText().isEmpty()) {
                    //Add the Comment
                    builder.append("<br/>").append(KEYWORD_COMMENT_MARKER).append(escapeHtml(commentNode.asText()).replaceAll("\n", "<br/>" + KEYWORD_COMMENT_MARKER));
                }

                //Set the TestStepModel's Action
                testStep.setAction(builder.toString());
                break;
            default:
                break;
        }
        return testStep;
    }

    /**
     * '&' must be replaced first; otherwise the entities made for '<' and '>' would be escaped
     * again. Example: "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", HTML_OPEN_BRACKET).replace(">", HTML_CLOSE_BRACKET);
    }

    /**
     * Reads one attachment through path chains, so a missing "_links", "self" or "href" gives an
     * empty href and a missing "id" gives 0 instead of an exception; e.g. {"id":7} yields id 7
     * with href "".
     */
    private SquashAttachmentModel extractAttachment(JsonNode attachmentNode){
        JsonNode hrefNode = attachmentNode.path(TEST_CASE_JSON_ACTION_STEP_ATTACHMENT_FIELD_LINKS)
                .path(TEST_CASE_JSON_ACTION_STEP_ATTACHMENT_FIELD_SELF)
                .path(TEST_CASE_JSON_ACTION_STEP_ATTACHMENT_FIELD_HREF);
        long attachmentId = attachmentNode.path(TEST_CASE_JSON_ACTION_STEP_ATTACHMENT_FIELD_ID).asLong();
        return new SquashAttachmentModel(attachmentId, hrefNode.asText());
    }
}

/*
 * Holds one executed step of a Squash test: status, action, expected result, comment, the id of
 * the test step it came from, and its attachments. Action and expected result are never returned
 * as null.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bravibex.plugin.jira.Xsquash.service.deserializer.SquashAttachmentDeserializer;

public class SquashExecutionStepModel {
	private String status;
	private String action;
	private String expectedResult;

	private String comment;
	private Long referencedTestStepId;
	/**
	 * Starts empty, and SquashAttachmentDeserializer decodes each element. There is no setter, so
	 * callers can only change the list returned by getAttachments.
	 */
	@JsonDeserialize(contentUsing = SquashAttachmentDeserializer.class)
	private List<SquashAttachmentModel> attachments = new ArrayList<>();

	@JsonProperty("execution_status")
	public String getStatus() {
		return status;
	}
	
	@JsonProperty("execution_status")
	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * Returns "" in place of null, so a template never receives null. A value such as "Click" is
	 * returned as is.
	 */
	@HtmlSafe
	public String getAction() {
		String res = action;
		if (action == null) {
			res = "";
		}
		return res;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	@HtmlSafe
	@JsonProperty("expected_result")
	public String getExpectedResult() {
		String res = expectedResult;
		if (expectedResult == null) {
			res = "";
		}
		return res;
	}
	
	@JsonProperty("expected_result")
	public void setExpectedResult(String expectedResult) {
		this.expectedResult = expectedResult;
	}
	
	@JsonProperty("comment")
	public String getComment() {
		return comment;
	}
	
	@JsonProperty("comment")
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	/**
	 * Jackson calls this private method for "referenced_test_step" with the nested object as a
	 * map, and only its numeric "id" is kept. {"id": 42} gives 42, {"id": "42"} or a missing id
	 * leaves the field null, and 4.9 gives 4.
	 */
	@JsonProperty("referenced_test_step")
	private void unpackReferencedTestStep(Map<String, Object> referencedTestStep) {
		if (referencedTestStep != null && referencedTestStep.get("id") instanceof Number) {
			referencedTestStepId = ((Number) referencedTestStep.get("id")).longValue();
		}
		
	}
	
	public Long getReferencedTestStepId() {
		return referencedTestStepId;
	}
	
	public List<SquashAttachmentModel> getAttachments() {
		return attachments;
	}
}

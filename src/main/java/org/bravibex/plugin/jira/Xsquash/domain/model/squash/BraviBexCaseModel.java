/*
 * Holds one SquashTM test case as Jackson reads it from JSON, together with three display fields
 * that are set afterwards through their setters: the case link, the last execution status and the
 * execution link. Steps and attachments each pass, element by element, through their own
 * deserializer. The automation status comes only from a nested automation_request object.
 * Description and prerequisite are handed to templates as markup.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bravibex.plugin.jira.Xsquash.service.deserializer.BraviBexStepDeserializer;
import org.bravibex.plugin.jira.Xsquash.service.deserializer.SquashAttachmentDeserializer;

/**
 * A SquashTM test case for display, with the link and last execution status the finders set.
 */
public class BraviBexCaseModel {
	private Long id;
	private String name;
	private String reference;
	private String importance;
	private String status;
	private String automationStatus;
	private String description;
	private String prerequisite;
	/**
	 * Each step is built by BraviBexStepDeserializer instead of default bean mapping. The list
	 * starts empty, so JSON with no steps key gives an empty list rather than null.
	 */
	@JsonDeserialize(contentUsing = BraviBexStepDeserializer.class)
	private List<BraviBexStepModel> steps = new ArrayList<>();
	/**
	 * Unlike steps and attachments, datasets has no initial value, so it stays null when the JSON
	 * lacks the key.
	 */
	private List<SquashDatasetModel> datasets;
	/**
	 * Each attachment is built by SquashAttachmentDeserializer, and the list starts empty for the
	 * same reason as steps.
	 */
	@JsonDeserialize(contentUsing = SquashAttachmentDeserializer.class)
	private List<SquashAttachmentModel> attachments = new ArrayList<>();

	/**
	 * The tests expect executionURL to be an execution page, such as the SquashTM URL plus
	 * /execution/110, or a session overview page, such as /session-overview/7.
	 */
	private String squashURL;
	private String executionStatus;
	private String executionURL;

	public BraviBexCaseModel() {
		// no-arg constructor for Jackson
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getImportance() {
		return importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * There is no setter for this value; it is filled only by unpackAutomationRequest.
	 */
	public String getAutomationStatus() {
		return automationStatus;
	}

	@JsonProperty("automation_request")
	private void unpackAutomationRequest(Map<String, Object> automationRequest) {
		if (automationRequest != null && automationRequest.get("status") != null) {
			automationStatus = automationRequest.get("status").toString();
		}
	}

	/**
	 * HtmlSafe tells the Velocity rendering not to escape this value, so the text must already be
	 * HTML; the prerequisite getter works the same way.
	 */
	@HtmlSafe
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@HtmlSafe
	public String getPrerequisite() {
		return prerequisite;
	}

	public void setPrerequisite(String prerequisite) {
		this.prerequisite = prerequisite;
	}

	public List<BraviBexStepModel> getSteps() {
		return steps;
	}

	public void setSteps(List<BraviBexStepModel> steps) {
		this.steps = steps;
	}

	public List<SquashDatasetModel> getDatasets() {
		return datasets;
	}

	public void setDatasets(List<SquashDatasetModel> datasets) {
		this.datasets = datasets;
	}

	public List<SquashAttachmentModel> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<SquashAttachmentModel> attachments) {
		this.attachments = attachments;
	}

	public String getSquashURL() {
		return squashURL;
	}

	public void setSquashURL(String squashURL) {
		this.squashURL = squashURL;
	}

	public String getExecutionStatus() {
		return executionStatus;
	}

	public void setExecutionStatus(String executionStatus) {
		this.executionStatus = executionStatus;
	}

	public String getExecutionURL() {
		return executionURL;
	}

	public void setExecutionURL(String executionURL) {
		this.executionURL = executionURL;
	}
}

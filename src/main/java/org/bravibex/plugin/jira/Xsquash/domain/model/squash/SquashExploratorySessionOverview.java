/*
 * Maps the exploratory session overview JSON of a plan item. The two-word keys are bound to
 * snake_case names on both accessors. The due date goes through a custom deserializer, and each
 * attachment goes through SquashAttachmentDeserializer. The tests read the comments as HTML in
 * which images are already inlined as base64 data URIs.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bravibex.plugin.jira.Xsquash.service.deserializer.LocalDateTimeDeserializer;
import org.bravibex.plugin.jira.Xsquash.service.deserializer.SquashAttachmentDeserializer;

/**
 * The overview of the exploratory session of an iteration test plan item.
 */
public class SquashExploratorySessionOverview {
	private Long id;
	private String charter;
	private Integer sessionDuration;
	private String comments;
	/**
	 * The field is a java.util.Date, but it is read by LocalDateTimeDeserializer instead of
	 * Jackson's default Date handling.
	 */
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	private Date dueDate;
	/**
	 * Starts empty, so a session whose JSON has no attachments key yields an empty list, not null.
	 */
	@JsonDeserialize(contentUsing = SquashAttachmentDeserializer.class)
	private List<SquashAttachmentModel> attachments = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCharter() {
		return charter;
	}

	public void setCharter(String charter) {
		this.charter = charter;
	}

	/**
	 * Annotating both getter and setter binds session_duration for reading and writing. Without it
	 * Jackson would expect the key sessionDuration.
	 */
	@JsonProperty("session_duration")
	public Integer getSessionDuration() {
		return sessionDuration;
	}

	@JsonProperty("session_duration")
	public void setSessionDuration(Integer sessionDuration) {
		this.sessionDuration = sessionDuration;
	}

	/**
	 * Returned unescaped to templates, so the comments must be HTML.
	 */
	@HtmlSafe
	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	@JsonProperty("due_date")
	public Date getDueDate() {
		return dueDate;
	}

	@JsonProperty("due_date")
	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public List<SquashAttachmentModel> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<SquashAttachmentModel> attachments) {
		this.attachments = attachments;
	}
}

/*
 * Maps one note of an exploratory session. note_order is bound in snake_case on both accessors,
 * the content is passed to templates as markup, and each attachment goes through
 * SquashAttachmentDeserializer. The tests expect the first note of the newest plan item to read
 * Crash.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

import org.bravibex.plugin.jira.Xsquash.service.deserializer.SquashAttachmentDeserializer;

/**
 * A note taken during an exploratory session.
 */
public class SquashSessionNote {
	private String kind;
	private String content;
	/**
	 * An Integer, not an int, so the value is null when the JSON has no note_order key.
	 */
	private Integer noteOrder;
	/**
	 * Starts empty, so a note without attachments gives an empty list rather than null.
	 */
	@JsonDeserialize(contentUsing = SquashAttachmentDeserializer.class)
	private List<SquashAttachmentModel> attachments = new ArrayList<>();

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	@HtmlSafe
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@JsonProperty("note_order")
	public Integer getNoteOrder() {
		return noteOrder;
	}

	@JsonProperty("note_order")
	public void setNoteOrder(Integer noteOrder) {
		this.noteOrder = noteOrder;
	}

	public List<SquashAttachmentModel> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<SquashAttachmentModel> attachments) {
		this.attachments = attachments;
	}
}

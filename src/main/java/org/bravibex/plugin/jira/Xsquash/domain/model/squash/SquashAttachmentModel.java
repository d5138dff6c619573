/*
 * Holds one attachment by id and download href. RulesTest builds these with a null href and relies
 * on the id alone to pick which image src is replaced.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

public class SquashAttachmentModel {
	private Long id;
	private String href;

	public SquashAttachmentModel() {
		// no-arg constructor for Jackson
	}

	public SquashAttachmentModel(Long id, String href) {
		this.id = id;
		this.href = href;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}

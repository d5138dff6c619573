package org.bravibex.plugin.jira.Xsquash.service;

import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashAttachmentModel;

/**
 * Inlines Squash attachments into text as base64 data URIs, given the attachment and the Squash
 * server configuration it belongs to.
 */
public interface SquashAttachmentManagementService {

	/**
	 * Replaces the direct download link of an attachment with a base64 blob (<data:image;base64,...>)
	 *
	 * @param attachModel the attachment of the squash object
	 * @param config the squash server configuration
	 * @param data the data on which the attachment is to be replaced with a base64 blob
	 * @return the data parameter with updated attachment links
	 */
	public String replaceAttachmentWithBase64(SquashAttachmentModel attachModel, SquashServerConfig config, String data);

}

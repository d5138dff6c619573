package org.bravibex.plugin.jira.Xsquash.service.impl;

import com.atlassian.jira.util.UrlBuilder;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Named;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.log4j.Logger;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashAttachmentModel;
import org.bravibex.plugin.jira.Xsquash.service.SquashAttachmentManagementService;
import org.bravibex.plugin.jira.Xsquash.util.SquashRestApiRequestUtil;

@Named
public class SquashAttachmentManagementServiceImpl implements SquashAttachmentManagementService {

	private static final Logger log = Logger.getLogger(SquashAttachmentManagementServiceImpl.class);

	private static final String SQUASH_API_ATTACHMENTS_PATH = "/api/rest/latest/attachments/%s/content"; 
	
	/**
	 * Replaces each squash attachment IDs with its base 64 encoded representation within the provided string.
	 * 
	 * @param attachment The attachment to replace.
	 * @param squashServerConfig The Squash server configuration to use for downloading the attachment.
	 * @param fieldToUpdate The string containing attachment references to be replaced.
	 * @return The updated string with all matching src attributes replaced by their corresponding base64 values.
	 */
	@Override
	public String replaceAttachmentWithBase64(SquashAttachmentModel attachment, SquashServerConfig squashServerConfig,
			String fieldToUpdate) {
		Long attachmentId = attachment.getId();

		// Download the attachment from SquashTM and encode it in base 64
		Optional<SquashRestApiRequestUtil.ImageData> file = downloadSquashAttachment(attachmentId, squashServerConfig);
		if (file.isEmpty()) {
			log.warn("Attachment with ID " + attachmentId + " not found in SquashTM.");
			return fieldToUpdate ;
		} else {
			return file.map(extractedFile -> updateSrcAttribute(fieldToUpdate, attachmentId, extractedFile.getBase64(), extractedFile.getMimeType()))
					.orElse("");
		}

	}

	/**
	 * Replaces the src attributes pointing to the attachment with the base64 representation of the attachment.
	 */
	private String updateSrcAttribute(String action, Long attachmentId, String base64Image, String mimeType) {
		final Pattern SRC_PATTERN = Pattern.compile("src=\"([^\"]+)\"");
		final Matcher matcher = SRC_PATTERN.matcher(action);
		final StringBuilder updatedAction = new StringBuilder();
		int lastEnd = 0;

		while (matcher.find()) {
			String srcContent = matcher.group(1);
			if (srcContent.endsWith("/" + attachmentId)) {
				// Append the text before the matched src
				updatedAction.append(action, lastEnd, matcher.start());
				// Append the modified src
				updatedAction.append("src=\"data:").append(mimeType).append(";base64,").append(base64Image).append("\"");
				lastEnd = matcher.end();
			}
		}

		// Append any remaining text
		updatedAction.append(action.substring(lastEnd));

		return updatedAction.toString();
	}

	/**
	 * Downloads an attachment from SquashTM and encodes it in base 64.
	 */
	private Optional<SquashRestApiRequestUtil.ImageData> downloadSquashAttachment(Long attachmentId, SquashServerConfig squashServerConfig) {
		String requestURL = String.format((squashServerConfig.getSquashURL() + SQUASH_API_ATTACHMENTS_PATH), attachmentId);
		UrlBuilder urlBuilder = new UrlBuilder(requestURL);
		HttpClientContext context = SquashRestApiRequestUtil.createHttpClientContext(urlBuilder.asURI(), squashServerConfig);
		return SquashRestApiRequestUtil.downloadImageAsBase64(urlBuilder.asURI(), squashServerConfig, context);
	}
}

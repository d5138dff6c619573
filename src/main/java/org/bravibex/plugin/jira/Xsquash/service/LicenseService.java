/*
 * Single check that decides whether an encoded license string is valid for the plugin.
 */
package org.bravibex.plugin.jira.Xsquash.service;

public interface LicenseService {
	boolean isValidLicenseForXsquash(String encodedLicense);
}

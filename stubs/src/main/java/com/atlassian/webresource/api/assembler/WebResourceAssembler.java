// Stand-in for the Atlassian web resource API: only the members the plugin calls.
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {
	RequiredResources resources();
}

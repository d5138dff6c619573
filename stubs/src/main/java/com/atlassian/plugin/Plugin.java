// Stand-in for the Atlassian plugin framework's plugin: only its key is read.
package com.atlassian.plugin;

public interface Plugin {
	String getKey();
}

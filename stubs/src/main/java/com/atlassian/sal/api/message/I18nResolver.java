// Stand-in for the SAL API: only the members the plugin calls.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
	String getText(String key, Serializable... arguments);
}

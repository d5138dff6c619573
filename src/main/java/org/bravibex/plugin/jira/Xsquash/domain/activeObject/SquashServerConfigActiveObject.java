/*
 * Active Objects entity for table XSQ_SERVER_CONF, with all columns preloaded. Each row holds one
 * Squash server's URL, its name in Jira, the Jira name known to Squash, and a login, password and
 * token.
 */
package org.bravibex.plugin.jira.Xsquash.domain.activeObject;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("XSQ_SERVER_CONF")
@Preload
public interface SquashServerConfigActiveObject extends Entity {

    String getSquashURL();

    void setSquashURL(String squashURL);

    String getSquashServerNameInJira();

    void setSquashServerNameInJira(String squashServerNameInJira);

    String getJiraServerNameInSquash();

    void setJiraServerNameInSquash(String jiraServerNameInSquash);

    String getLogin();

    void setLogin(String login);

    String getPassword();

    void setPassword(String password);

    /**
     * A length of -1 removes the default string column limit, so tokens longer than a normal
     * varchar still fit.
     */
    @StringLength(-1)
    String getToken();

    void setToken(String token);
}

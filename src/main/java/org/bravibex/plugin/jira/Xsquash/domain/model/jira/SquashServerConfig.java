/*
 * Describes one Squash server known to Jira: its id, its address, the name each side uses for the
 * other, and the login, password or token used to reach it. JAXB reads and writes the private
 * fields directly. The same id is exposed to JSON under both "id" and "uuid".
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.jira;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// NOSONAR it is XML Object
@XmlRootElement//NOSONAR
@XmlAccessorType(XmlAccessType.FIELD)//NOSONAR
public class SquashServerConfig {

    /**
     * Key of this server. The no-arg constructor fills it with a random UUID string, while the
     * other constructors store whatever id they are given, null included.
     */
    @XmlElement//NOSONAR
    private String id;

    @XmlElement//NOSONAR
    private String squashServerNameInJira;
    @XmlElement//NOSONAR
    private String squashURL;
    @XmlElement//NOSONAR
    private String jiraServerNameInSquash;
    @XmlElement//NOSONAR
    private String password;
    @XmlElement//NOSONAR
    private String login;

    /*
     * either a token or login/password is used to authenticate
     * */
    @SuppressWarnings("TypeMayBeWeakened")
    @XmlElement//NOSONAR
    private String token;

    /**
     * Each instance made this way gets a fresh random id. When JAXB rebuilds an object, it calls
     * this constructor first and then overwrites the id with the stored value.
     */
    public SquashServerConfig() {
        super();
        this.id = UUID.randomUUID().toString();
    }

    @SuppressWarnings("ParameterHidesMemberVariable")
    public SquashServerConfig(String id, String squashURL, String squashServerNameInJira, String jiraServerNameInSquash, String login, String password, String token) {
        this.id = id;
        this.squashURL = squashURL;
        this.squashServerNameInJira = squashServerNameInJira;
        this.jiraServerNameInSquash = jiraServerNameInSquash;
        this.login = login;
        this.password = password;
        this.token = token;
    }

    @SuppressWarnings({"ParameterHidesMemberVariable", "TypeMayBeWeakened"})
    public SquashServerConfig(String id, String squashURL, String squashServerNameInJira, String jiraServerNameInSquash, String login, String password) {
        this.id = id;
        this.squashURL = squashURL;
        this.squashServerNameInJira = squashServerNameInJira;
        this.jiraServerNameInSquash = jiraServerNameInSquash;
        this.login = login;
        this.password = password;
    }

    @SuppressWarnings({"ParameterHidesMemberVariable", "TypeMayBeWeakened"})
    public SquashServerConfig(String id, String squashURL, String squashServerNameInJira, String jiraServerNameInSquash, String token) {
        this.id = id;
        this.squashURL = squashURL;
        this.squashServerNameInJira = squashServerNameInJira;
        this.jiraServerNameInSquash = jiraServerNameInSquash;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Exposes the id to JSON under "uuid". getId also exposes it under "id", so written JSON
     * carries both keys with the same value.
     */
    @JsonProperty("uuid")
    public String getUUId() {
        return id;
    }

    /**
     * When reading JSON, "uuid" and "id" both land in the same field. If a payload holds both
     * keys, the one Jackson reads last wins.
     */
    @JsonSetter("uuid")
    public void setUUId(String id) {
        this.id = id;
    }

    public String getSquashURL() {
        return squashURL;
    }

    public void setSquashURL(String squashURL) {
        this.squashURL = squashURL;
    }

    public String getSquashServerNameInJira() {
        return squashServerNameInJira;
    }

    public void setSquashServerNameInJira(String squashServerNameInJira) {
        this.squashServerNameInJira = squashServerNameInJira;
    }

    public String getJiraServerNameInSquash() {
        return jiraServerNameInSquash;
    }

    public void setJiraServerNameInSquash(String jiraServerNameInSquash) {
        this.jiraServerNameInSquash = jiraServerNameInSquash;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}

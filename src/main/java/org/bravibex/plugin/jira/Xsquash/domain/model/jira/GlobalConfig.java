/*
 * Holds the Squash server settings in one map, which JAXB binds through its fields. It also offers
 * the same servers as a list sorted by their name in Jira. The getter and setter hand out and
 * replace the map by reference, so callers edit the live map.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.jira;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// NOSONAR it is XML Object so, there is no constructor
@XmlRootElement //NOSONAR
@XmlAccessorType(XmlAccessType.FIELD) //NOSONAR
public class GlobalConfig implements JsonTransformable { 

    @XmlElement //NOSONAR
    private Map<String, SquashServerConfig> squashServerConfigMap = new HashMap<>();

    public Map<String, SquashServerConfig> getSquashServerConfigMap() {
        return squashServerConfigMap;
    }

    public void setSquashServerConfigMap(Map<String, SquashServerConfig> squashServerConfigMap) {
        this.squashServerConfigMap = squashServerConfigMap;
    }

    /**
     * The sort uses String natural order, which is case-sensitive. For example, "Beta", "alpha"
     * and "Alpha" come out as "Alpha", "Beta", "alpha". A server whose name is null makes the
     * comparator throw NullPointerException.
     */
    @XmlElement //NOSONAR
    public List<SquashServerConfig> getSquashServerConfigListOrderedByName(){
        return squashServerConfigMap.values()
            .stream()
            .sorted(Comparator.comparing(SquashServerConfig::getSquashServerNameInJira))
            .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "GlobalConfig{" + "squashServerConfigMap=" + squashServerConfigMap + '}';
    }

}

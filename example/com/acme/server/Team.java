/*
 * An entity with a name and a member list, whose proxy the tests expect to expose
 * List<PersonProxy> getMembers().
 */
package com.acme.server;

import java.util.List;

import javax.persistence.Entity;

@Entity
public class Team {
    private String name;
    private List<Person> members;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Person> getMembers() {
        return members;
    }
}

/*
 * An entity extending Base, with a name, a map of address lists and a transient visit count; the
 * tests expect its proxy to extend BaseProxy and carry only name and addresses.
 */
package com.acme.server;

import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Transient;

@Entity
public class Person extends Base {
    private String name;
    /**
     * The tests expect this type as Map<String, List<AddressProxy>> on the proxy.
     */
    private Map<String, List<Address>> addresses;
    @Transient
    private int visits;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, List<Address>> getAddresses() {
        return addresses;
    }

    public int getVisits() {
        return visits;
    }

    public void setVisits(int visits) {
        this.visits = visits;
    }
}

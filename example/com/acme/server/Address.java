/*
 * An embeddable with one street property, which the tests expect to become a value proxy.
 */
package com.acme.server;

import javax.persistence.Embeddable;

@Embeddable
public class Address {
    private String street;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}

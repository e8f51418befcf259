package com.acme.server;

/** An unmarked superclass: it gets a proxy of its own, which PersonProxy extends. */
public class Base {
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}

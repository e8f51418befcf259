/*
 * Fully qualified names of the GWT RequestFactory types that generated proxies extend or are
 * annotated with; ProxyFactory passes them to the code model by name.
 */
package com.github.selvedex.smallprox;

class GwtTypes {
    public static final String ENTITY_PROXY_TYPE = "com.google.web.bindery.requestfactory.shared.EntityProxy";
    public static final String VALUE_PROXY_TYPE = "com.google.web.bindery.requestfactory.shared.ValueProxy";
    public static final String PROXY_FOR_TYPE = "com.google.web.bindery.requestfactory.shared.ProxyFor";

    private GwtTypes() {} // Do not instantiate this utility class.
}

package com.github.selvedex.smallprox;

import javax.lang.model.util.SimpleElementVisitor8;

/**
 * An element visitor whose visit methods do nothing and return null; subclasses override the ones
 * they need.
 */
abstract class ElementVisitorAdapter<R, P> extends SimpleElementVisitor8<R, P> {
}

package com.github.selvedex.smallprox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.lang.model.element.TypeElement;
import javax.persistence.Entity;

/**
 * A class that gets a proxy interface: its element, the proxiable of its superclass and the methods
 * the proxy declares.
 */
class Proxiable {

    private final TypeElement element;
    private final List<Method> methods = new ArrayList<Method>();
    private Proxiable parent;

    Proxiable(TypeElement element) {
        this.element = element;
    }

    public TypeElement getElement() {
        return element;
    }

    /**
     * The qualified name, which keys the map of proxiables.
     */
    public String getClassName() {
        return element.getQualifiedName().toString();
    }

    /**
     * Only a class marked {@link Entity} is an entity; an embeddable or an unmarked superclass is not.
     */
    public boolean isEntity() {
        return element.getAnnotation(Entity.class) != null;
    }

    public Proxiable getParent() {
        return parent;
    }

    public void setParent(Proxiable parent) {
        this.parent = parent;
    }

    public List<Method> getMethods() {
        return Collections.unmodifiableList(methods);
    }

    public void addMethod(Method method) {
        methods.add(method);
    }

    /**
     * A type by its name, with its type arguments in order.
     */
    static class Type {

        private final String name;
        private final List<Type> parameters = new ArrayList<Type>();

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public List<Type> getParameters() {
            return Collections.unmodifiableList(parameters);
        }

        public void addParameter(Type parameter) {
            parameters.add(parameter);
        }
    }

    /**
     * A method of the proxy: its name, return type and parameters in order.
     */
    static class Method {

        private final String name;
        private final Type returnType;
        private final List<Parameter> parameters;

        private Method(Builder builder) {
            name = builder.name;
            returnType = builder.returnType;
            parameters = builder.parameters;
        }

        public static Builder named(String name) {
            return new Builder(name);
        }

        public String getName() {
            return name;
        }

        public Type getReturnType() {
            return returnType;
        }

        public List<Parameter> getParameters() {
            return Collections.unmodifiableList(parameters);
        }

        /**
         * Collects a method's return type and parameters.
         */
        static class Builder {

            private final String name;
            private final List<Parameter> parameters = new ArrayList<Parameter>();
            private Type returnType;

            private Builder(String name) {
                this.name = name;
            }

            public Builder returning(Type type) {
                returnType = type;
                return this;
            }

            public void addParam(Type type, String paramName) {
                parameters.add(new Parameter(type, paramName));
            }

            public Method build() {
                return new Method(this);
            }
        }

        /**
         * A method parameter's type and name.
         */
        static class Parameter {

            private final Type type;
            private final String name;

            private Parameter(Type type, String name) {
                this.type = type;
                this.name = name;
            }

            public Type getType() {
                return type;
            }

            public String getName() {
                return name;
            }
        }
    }
}

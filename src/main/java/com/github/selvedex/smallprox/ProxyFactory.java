/*
 * Builds a code-model interface for one Proxiable at a time, annotated @ProxyFor with the entity's
 * class and holding the same method signatures. Every referenced type that is a key of the
 * proxiables map is swapped for its proxy name, including inside type arguments, so proxies refer
 * to other proxies. Proxy names are the output provider's package plus the simple name and a
 * "Proxy" suffix, and they must agree with the name Generator gives the source file.
 */
package com.github.selvedex.smallprox;

import com.sun.codemodel.ClassType;
import com.sun.codemodel.JAnnotationUse;
import com.sun.codemodel.JClass;
import com.sun.codemodel.JClassAlreadyExistsException;
import com.sun.codemodel.JCodeModel;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JMod;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.lang.model.element.PackageElement;

/**
 * A factory for {@link JDefinedClass}es proxy interfaces for {@link Proxiable}s.
 */
class ProxyFactory {

    /**
     * Type names that are never replaced by a proxy name.
     */
    private static final List<String> PRIMITIVES = Arrays.asList(void.class.getName(), char.class.getName(),
            byte.class.getName(), short.class.getName(), int.class.getName(), long.class.getName(),
            float.class.getName(), double.class.getName(), String.class.getName(), List.class.getName(),
            Set.class.getName(), Map.class.getName());

    /**
     * Naming suffix for the generated proxies.
     */
    private static final String PROXY_SUFFIX = "Proxy";

    private static final Logger LOGGER = Logger.getLogger("Smallprox");

    private final OutputPackageProvider outputPackageProvider;
    private final Map<String, Proxiable> proxiables;

    ProxyFactory(OutputPackageProvider outputPackageProvider,
            Map<String, Proxiable> proxiables) {
        this.outputPackageProvider = outputPackageProvider;
        this.proxiables = proxiables;
    }

    public JDefinedClass createProxy(Proxiable proxiable) {
        try {
            String proxyFqn = getProxifiedName(proxiable);
            // A fresh model per call keeps each proxy independent, so declaring the parent
            // interface below cannot clash with a proxy made in an earlier call.
            JCodeModel cm = new JCodeModel();

            // Create the interface
            JDefinedClass proxyClass = cm._class(proxyFqn, ClassType.INTERFACE);

            // Add the annotation with the appropriate entity
            JClass proxyAnnotationType = cm.ref(GwtTypes.PROXY_FOR_TYPE);
            // The annotation value is the proxiable's own class name, not a proxy name.
            JClass proxiableType = cm.ref(proxiable.getClassName());
            JAnnotationUse proxyAnnotation = proxyClass.annotate(proxyAnnotationType);
            proxyAnnotation.param("value", proxiableType);

            // Make the interface extend the appropriate superinterface
            JClass superInterface;
            Proxiable parent = proxiable.getParent();
            // A root type extends EntityProxy when it is an entity and ValueProxy otherwise. A
            // type with a parent extends the parent's proxy instead, mirroring the class hierarchy
            // recorded by ProxiableVisitor.
            if (parent == null) { // If there's no parent it extends EntityProxy or ValueProxy
                if (proxiable.isEntity()) {
                    superInterface = cm.ref(GwtTypes.ENTITY_PROXY_TYPE);
                } else { // otherwise it's a ValueProxy
                    superInterface = cm.ref(GwtTypes.VALUE_PROXY_TYPE);
                }
            } else { // Otherwise extends its parent's proxy
                // The parent interface is declared in this local model only so it can be named as
                // the supertype; its body stays empty here.
                superInterface = cm._class(getProxifiedName(parent), ClassType.INTERFACE);
            }
            proxyClass._extends(superInterface);

            // Create methods
            for (Proxiable.Method method : proxiable.getMethods()) {
                String methodName = method.getName();
                Proxiable.Type sourceReturnType = method.getReturnType();
                JClass returnType = asGenericCodeModelType(sourceReturnType, cm);
                // JMod.NONE is enough because interface methods are implicitly public and
                // abstract.
                JMethod proxyMethod = proxyClass.method(JMod.NONE, returnType, methodName);

                // Add the parameters
                for (Proxiable.Method.Parameter parameter : method.getParameters()) {
                    Proxiable.Type sourceParamType = parameter.getType();
                    JClass paramType = asGenericCodeModelType(sourceParamType, cm);
                    String paramName = parameter.getName();
                    proxyMethod.param(paramType, paramName);
                }
            }
            return proxyClass;
        } catch (JClassAlreadyExistsException ex) {
            // The element is passed as the last parameter so a handler can attach the message to
            // it. Since the model is new, this branch is reached only when the parent's proxy name
            // equals this proxy's own name.
            LOGGER.log(Level.WARNING, "Tried to create a class that was already created: {0}", new Object[] {
                    ex.getMessage(), proxiable.getElement() });
            throw new AssertionError(ex);
        }
    }

    /**
     * Converts a recorded type to a code-model class. The raw name is mapped first, then each type
     * argument is converted the same way and appended by narrow. For example, List<Person> with
     * Person collected becomes List<PersonProxy> in the output package.
     */
    private JClass asGenericCodeModelType(Proxiable.Type type, JCodeModel cm) {
        String typeName = getMaybeProxyName(type.getName());
        JClass codeModelType = cm.ref(typeName);

        // Add the type parameters
        List<Proxiable.Type> typeParams = type.getParameters();
        for (Proxiable.Type typeArgument : typeParams) {
            JClass typeArg = asGenericCodeModelType(typeArgument, cm);
            codeModelType = codeModelType.narrow(typeArg);
        }

        return codeModelType;
    }

    private String getMaybeProxyName(String fqn) {
        final String result;
        // Names in PRIMITIVES, or names absent from the proxiables map, pass through unchanged.
        // For example, int, java.lang.String or an unprocessed class keep their names, and only
        // collected types become proxies.
        if (PRIMITIVES.contains(fqn) || !proxiables.containsKey(fqn)) {
            result = fqn;
        } else {
            result = getProxifiedName(fqn);
        }
        return result;
    }

    private String getProxifiedName(Proxiable entity) {
        // The cast assumes a top-level type whose enclosing element is its package.
        String inputPackageName = ((PackageElement) entity.getElement().getEnclosingElement())
                .getQualifiedName().toString();
        String simpleName = entity.getElement().getSimpleName().toString();
        return getProxifiedName(inputPackageName, simpleName);
    }

    private String getProxifiedName(String className) {
        int lastDotIndex = className.lastIndexOf('.');
        // A name without a dot is in the default package and only gets the suffix, without
        // consulting the provider: "Person" becomes "PersonProxy".
        if (lastDotIndex == -1) {
            return className + PROXY_SUFFIX;
        }
        // Splits at the last dot. For example, "app.server.Person" becomes "app.server" and
        // "Person", which with the default provider yields "app.client.PersonProxy".
        String packageName = className.substring(0, lastDotIndex);
        String simpleName = className.substring(lastDotIndex + 1);
        return getProxifiedName(packageName, simpleName);
    }

    private String getProxifiedName(String inputPackageName, String simpleName) {
        String outputPackageName = outputPackageProvider.outputPackageFor(inputPackageName);
        return outputPackageName + "." + simpleName + PROXY_SUFFIX;
    }

}

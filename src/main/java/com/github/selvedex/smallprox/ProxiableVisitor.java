package com.github.selvedex.smallprox;

import com.github.selvedex.smallprox.Proxiable.Method;
import com.github.selvedex.smallprox.Proxiable.Type;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.Name;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Transient;
import javax.tools.Diagnostic;

/**
 * An element visitor producing {@link Proxiable}s, whose methods are collected by this same visitor.
 */
class ProxiableVisitor extends ElementVisitorAdapter<Void, Proxiable> {

    /**
     * The {@link ProcessingEnvironment} we are running in.
     */
    private final ProcessingEnvironment env;

    /**
     * The map of proxiables we are collecting.
     */
    private final Map<String, Proxiable> proxiables = new HashMap<String, Proxiable>();

    /**
     * Creates a visitor for the given environment.
     * 
     * @param env the environment under which we're running.
     */
    public ProxiableVisitor(ProcessingEnvironment env) {
        this.env = env;
    }

    /**
     * Read-only view; keys are Proxiable class names.
     */
    public Map<String, Proxiable> getProxiables() {
        return Collections.unmodifiableMap(proxiables);
    }

    /**
     * Accumulates proxiables recursively, going up the class hierarchy until it reaches a class whose
     * superclass is {@link Object}. Only the starting class has to be marked as {@link Entity} or
     * {@link Embeddable}; its superclasses are collected whether they are marked or not.
     * 
     * @param typeElement the type we are visiting
     * @param child the {@link Proxiable} that requested that we visit {@code typeElement}, or {@code null} if we
     *        are not being recursively called
     */
    @Override
    public Void visitType(TypeElement typeElement, Proxiable child) {
        // If no child is provided this is a top-level entity, and the following turns out
        // to be the same as saying this entity should be declared @Entity or @Embeddable
        boolean hasProxiableChild = child != null;
        // Superclasses reached through recursion are collected regardless of annotations.
        boolean isOrSuperclassesEntity = isEntityOrEmbeddable(typeElement) || hasProxiableChild;
        // isProxiable rejects java.lang.Object and interfaces, whose superclass kind is NONE, so
        // the walk ends at Object without collecting it.
        if (isOrSuperclassesEntity && isProxiable(typeElement)) {
            Proxiable proxiable = new Proxiable(typeElement);
            // A superclass shared by several entities is rebuilt on each visit and the map keeps
            // the last instance.
            proxiables.put(proxiable.getClassName(), proxiable);
            if (hasProxiableChild) {
                child.setParent(proxiable);
            }
            // Visit this class's enclosed elements
            for (Element element : typeElement.getEnclosedElements()) {
                // Methods reach this proxiable through visitExecutable; nested types are not
                // part of it.
                if (!element.getKind().isClass() && !element.getKind().isInterface()) {
                    element.accept(this, proxiable);
                }
            }
            Element superclass = asElement(typeElement.getSuperclass());
            // The superclass is visited with this proxiable as child, so it becomes this one's
            // parent.
            superclass.accept(this, proxiable);
        }
        return null;
    }

    @Override
    public Void visitExecutable(ExecutableElement element, Proxiable enclosingEntity) {
        // Constructors, initializers and static methods are skipped.
        if (isNonstaticMethod(element)) {
            // getElement is the class being visited, so field and getter lookup only sees that
            // class's own members.
            if (refersToTransientProperty(enclosingEntity.getElement(), element)) {
                return null;
            }
            // Get the element information
            String methodName = element.getSimpleName().toString();
            TypeMirror returnTypeMirror = element.getReturnType();
            Type returnType = asProxiableType(returnTypeMirror);
            Method.Builder method = Method.named(methodName).returning(returnType);

            // Process parameters
            List<? extends VariableElement> parameterElements = element.getParameters();
            for (VariableElement paramElement : parameterElements) {
                TypeMirror paramTypeMirror = paramElement.asType();
                Type paramType = asProxiableType(paramTypeMirror);
                String paramName = paramElement.getSimpleName().toString();
                method.addParam(paramType, paramName);
            }
            enclosingEntity.addMethod(method.build());
        }
        return null;
    }

    private static boolean isNonstaticMethod(ExecutableElement element) {
        return element.getKind() == ElementKind.METHOD
                && !element.getModifiers().contains(Modifier.STATIC);
    }

    /**
     * Recurses into type arguments, e.g. List<Map<String, Foo>> gives a List type with one Map
     * parameter holding String and Foo. Primitives, arrays and type variables keep their toString
     * name and get no parameters.
     */
    private Type asProxiableType(TypeMirror typeMirror) {
        String typeName = getTypeName(typeMirror);
        Type type = new Type(typeName);
        // Add the type parameters
        if (typeMirror.getKind() == TypeKind.DECLARED) {
            DeclaredType declared = (DeclaredType) typeMirror;
            List<? extends TypeMirror> typeArguments = declared.getTypeArguments();
            for (TypeMirror typeArgumentMirror : typeArguments) {
                Type arg = asProxiableType(typeArgumentMirror);
                type.addParameter(arg);
            }
        }
        return type;
    }

    private void log(String message, Element e) {
        env.getMessager().printMessage(Diagnostic.Kind.WARNING, message, e);
    }

    private boolean isProxiable(TypeElement element) {
        boolean isNull = (element == null);
        boolean isObject = element.getSuperclass().getKind() == TypeKind.NONE;
        return !isNull && !isObject;
    }

    private Element asElement(TypeMirror typeMirror) {
        return env.getTypeUtils().asElement(typeMirror);
    }

    private boolean isEntityOrEmbeddable(TypeElement typeElement) {
        return (typeElement.getAnnotation(Entity.class) != null)
                || (typeElement.getAnnotation(Embeddable.class) != null);
    }

    /**
     * Binary names write nested classes with '$', e.g. "a.Outer$Inner".
     */
    private String getTypeName(TypeMirror typeMirror) {
        if (typeMirror.getKind() == TypeKind.DECLARED) {
            DeclaredType declaredType = (DeclaredType) typeMirror;
            TypeElement typeElement = (TypeElement) declaredType.asElement();
            Name binaryName = env.getElementUtils().getBinaryName(typeElement);
            return binaryName.toString();
        }
        return typeMirror.toString();
    }

    private boolean refersToTransientProperty(TypeElement enclosingElement, ExecutableElement methodElement) {
        if (methodElement.getAnnotation(Transient.class) != null) {
            return true;
        }
        String methodName = methodElement.getSimpleName().toString();
        JavaBeanMethod beanMethod = JavaBeanMethod.named(methodName);
        if (beanMethod.isValidJavaBeanMethod()) {
            Element field = getField(enclosingElement, beanMethod.getFieldName());
            if (field != null && field.getAnnotation(Transient.class) != null) {
                return true;
            }
            if (beanMethod.isSetter()) {
                String fieldName = beanMethod.getFieldName();
                // e.g. field "name" gives "getName"; "is" getters are not looked for.
                String getterName = "get" + Character.valueOf(fieldName.charAt(0)).toString().toUpperCase()
                        + fieldName.substring(1);
                List<? extends Element> enclosedElements = enclosingElement.getEnclosedElements();
                for (Element enclosed : enclosedElements) {
                    if (enclosed.getKind() == ElementKind.METHOD
                            && enclosed.getSimpleName().toString().equals(getterName)) {
                        if (enclosed.getAnnotation(Transient.class) != null) {
                            return true;
                        } else {
                            // Found the getter for this setter
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only fields declared directly on the type; null when absent.
     */
    private Element getField(TypeElement type, String fieldName) {
        for (Element element : type.getEnclosedElements()) {
            if (element.getKind() == ElementKind.FIELD
                    && element.getSimpleName().toString().equals(fieldName)) {
                return element;
            }
        }
        return null;
    }

}

package com.github.selvedex.smallprox;

/**
 * Splits a JavaBean getter ({@code getX}, {@code isX}) or setter ({@code setX}) name into its prefix
 * and the name of the property's field.
 */
class JavaBeanMethod {

    private static final String[] PREFIXES = {"get", "is", "set"};

    private final String prefix;
    private final String property;

    private JavaBeanMethod(String prefix, String property) {
        this.prefix = prefix;
        this.property = property;
    }

    /**
     * A name with none of the prefixes, or no upper-case letter right after it, is not a bean method.
     */
    public static JavaBeanMethod named(String methodName) {
        for (String prefix : PREFIXES) {
            if (methodName.length() > prefix.length() && methodName.startsWith(prefix)
                    && Character.isUpperCase(methodName.charAt(prefix.length()))) {
                return new JavaBeanMethod(prefix, methodName.substring(prefix.length()));
            }
        }
        return new JavaBeanMethod(null, null);
    }

    public boolean isValidJavaBeanMethod() {
        return prefix != null;
    }

    public boolean isSetter() {
        return "set".equals(prefix);
    }

    /**
     * e.g. "setFirstName" gives "firstName".
     */
    public String getFieldName() {
        return Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }
}

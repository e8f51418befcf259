/*
 * Turns one collected Proxiable into a GWT proxy interface source file. The constructor picks the
 * output-package rule once and hands the same provider to ProxyFactory, so the package used to
 * name the file matches the package declared inside the generated interface. generate then builds
 * the interface, opens a file through the processor's Filer and writes the class into it.
 */
package com.github.selvedex.smallprox;

import com.sun.codemodel.ClassWriter;
import com.sun.codemodel.JDefinedClass;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.PackageElement;
import javax.tools.FileObject;
import javax.tools.JavaFileObject;

class Generator {

    private static final Logger LOGGER = Logger.getLogger("Smallprox");

    private final ProcessingEnvironment env;
    private final ProxyFactory proxyFactory;
    /**
     * Set once in the constructor, either from the processor option or to
     * SimpleOutputPackageProvider.
     */
    private OutputPackageProvider outputPackageProvider;

    public Generator(ProcessingEnvironment env, Map<String, Proxiable> proxiables) {
        this.env = env;

        if (env.getOptions().containsKey("smallprox.outputPackageProvider")) {
            String packageProviderName = env.getOptions().get("smallprox.outputPackageProvider");
            LOGGER.log(Level.INFO, "OutputPackageProvider specified: {0}", packageProviderName);
            try {
                // The option holds a fully qualified class name that is loaded reflectively, so
                // that class needs an accessible no-arg constructor. Any failure is logged as
                // SEVERE and rethrown, so no Generator is built.
                outputPackageProvider = (OutputPackageProvider) Class.forName(packageProviderName).newInstance();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Couldn't instantiate OutputPackageProvider " + packageProviderName, ex);
                throw new RuntimeException(ex);
            }
        } else {
            outputPackageProvider = new SimpleOutputPackageProvider();
        }

        proxyFactory = new ProxyFactory(outputPackageProvider, proxiables);
    }

    public void generate(Proxiable entity) throws IOException {
        JDefinedClass proxyClass = proxyFactory.createProxy(entity);
        JavaFileObject file = createSourceFile(proxyClass, entity);
        write(proxyClass, file);
    }

    private JavaFileObject createSourceFile(JDefinedClass proxyClass, Proxiable entity) throws IOException {
        // The entity must be a top-level type, because its enclosing element is cast to a package.
        PackageElement packageElement = (PackageElement) entity.getElement().getEnclosingElement();
        String packageName = outputPackageProvider.outputPackageFor(packageElement.getQualifiedName().toString());
        String className = packageName + "." + proxyClass.name();
        // Passing the entity as the originating element ties the new file to it. The Filer refuses
        // a second file with the same name in one run, so generate must be called at most once per
        // entity.
        return env.getFiler().createSourceFile(className, entity.getElement());

    }

    private void write(JDefinedClass proxyClass, FileObject destination) throws IOException {
        ClassWriter classWriter = new ClassWriter(destination.openWriter());
        try {
            classWriter.write(proxyClass);
        } finally {
            classWriter.close();
        }
    }

}

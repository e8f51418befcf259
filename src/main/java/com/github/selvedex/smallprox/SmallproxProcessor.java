/*
 * Runs as a javac annotation processor. init attaches a handler built from the processing
 * environment to the shared "Smallprox" logger, and the final round detaches it. Each other round
 * that has annotations walks every element carrying Entity or Embeddable with a fresh
 * ProxiableVisitor, then passes the collected map to a Generator and generates each proxiable in
 * turn. Write failures are logged, not thrown, so one failed proxy does not stop the others.
 */
package com.github.selvedex.smallprox;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedOptions;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

/**
 * The annotation processor that javac loads: collects the classes marked Entity or Embeddable, with
 * their superclasses, and generates a proxy interface for each. Its log records on the "Smallprox"
 * logger become compiler diagnostics.
 */
@SupportedAnnotationTypes({"javax.persistence.Entity", "javax.persistence.Embeddable"})
@SupportedOptions("smallprox.outputPackageProvider")
public class SmallproxProcessor extends AbstractProcessor {

    private static final Logger LOGGER = Logger.getLogger("Smallprox");

    private MessagerAppender appender;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        // Created here rather than in a field initializer because it needs the environment, which
        // only exists once init runs.
        appender = MessagerAppender.forEnvironment(processingEnv);
        LOGGER.addHandler(appender);
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    /**
     * Returns false, so the annotations stay visible to other processors.
     */
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        if (roundEnv.processingOver()) {
            // Logger.getLogger returns one shared instance per name, so the handler wrapping this
            // environment's Messager must come off here or it would stay on that logger after
            // processing ends.
            LOGGER.removeHandler(appender);
        } else if (!annotations.isEmpty()) {
            // A new visitor per round, so only the elements seen in this round are collected and
            // generated.
            ProxiableVisitor visitor = new ProxiableVisitor(processingEnv);
            for (TypeElement annotation : annotations) {
                for (Element element : roundEnv.getElementsAnnotatedWith(annotation)) {
                    element.accept(visitor, null);
                }
            }
            // The generator receives the whole map as well as each proxiable it generates.
            Generator generator = new Generator(processingEnv, visitor.getProxiables());
            for (Proxiable proxiable : visitor.getProxiables().values()) {
                try {
                    generator.generate(proxiable);
                } catch (IOException ex) {
                    // A SEVERE record reaches the appender and, as the tests show, becomes an
                    // ERROR diagnostic that fails the compile; the loop still goes on to the next
                    // proxiable.
                    LOGGER.log(Level.SEVERE, "Couldn't write the proxy of " + proxiable.getClassName(), ex);
                }
            }
        }
        return false;
    }
}

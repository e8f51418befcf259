/*
 * Checks the processor end to end by compiling real sources into a fresh temporary folder and
 * comparing the generated files as whitespace-collapsed text. Each test calls compile, which fills
 * the shared diagnostics collector, then read, generated or reported to inspect the output. The
 * example sources map from a ".server" package to a ".client" one unless the provider option names
 * another. One test also checks how records on the "Smallprox" logger map to diagnostic kinds, and
 * one checks ClassWriter on its own.
 */
package com.github.selvedex.smallprox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.codemodel.ClassType;
import com.sun.codemodel.ClassWriter;
import com.sun.codemodel.JClassAlreadyExistsException;
import com.sun.codemodel.JCodeModel;
import com.sun.codemodel.JDefinedClass;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.persistence.Entity;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs javac over the README's example (or a small source of its own) with the processor found
 * through its service file, as a user's build does, and reads the proxies it generates.
 */
public class SmallproxTest {

    /**
     * Resolved against the working directory, so the tests expect to run from the project root; it
     * holds the four example sources.
     */
    private static final File[] EXAMPLE = new File("example/com/acme/server").listFiles();

    /**
     * A new empty folder for each test; compile writes sources under generated/ and classes under
     * classes/ inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new test instance per method, so this starts empty in every test and gathers
     * the diagnostics of every compile call in that test.
     */
    private final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();

    @Test
    public void entityGetsEntityProxyInClientPackage() throws IOException {
        assertTrue(compile(null, EXAMPLE));
        // The whole file on one line because read collapses whitespace; Team has no setMembers, so
        // only the getter appears, and Person in the list type becomes PersonProxy.
        assertEquals("package com.acme.client; import java.util.List; import com.acme.server.Team;"
                + " import com.google.web.bindery.requestfactory.shared.EntityProxy;"
                + " import com.google.web.bindery.requestfactory.shared.ProxyFor;"
                + " @ProxyFor(Team.class) public interface TeamProxy extends EntityProxy {"
                + " String getName(); void setName(String name); List<PersonProxy> getMembers(); }",
                read("com/acme/client/TeamProxy.java"));
    }

    @Test
    public void embeddableGetsValueProxy() throws IOException {
        assertTrue(compile(null, EXAMPLE));
        // Address is not an entity, so its proxy extends ValueProxy rather than EntityProxy.
        assertTrue(read("com/acme/client/AddressProxy.java").contains(
                "@ProxyFor(Address.class) public interface AddressProxy extends ValueProxy { String getStreet();"));
    }

    @Test
    public void superclassesGetProxiesThatSubclassProxiesExtend() throws IOException {
        assertTrue(compile(null, EXAMPLE));
        // Base carries no annotation yet gets a proxy, because it is Person's superclass.
        assertEquals(Arrays.asList("AddressProxy.java", "BaseProxy.java", "PersonProxy.java", "TeamProxy.java"),
                generated("com/acme/client"));
        // The subclass proxy extends its parent's proxy instead of EntityProxy directly.
        assertTrue(read("com/acme/client/PersonProxy.java").contains("interface PersonProxy extends BaseProxy {"));
        // Base is not an entity, so its proxy extends ValueProxy.
        assertTrue(read("com/acme/client/BaseProxy.java").contains("interface BaseProxy extends ValueProxy { Long getId();"));

        // A second compile into the same folder, from a/server; the nested class Part is not
        // annotated, so only BoxProxy appears in a/client.
        assertTrue(compile(null, source("Box", "@javax.persistence.Entity public class Box { public class Part {} }")));
        assertEquals(Arrays.asList("BoxProxy.java"), generated("a/client"));
        // Box has no bean methods, so the proxy body is empty.
        assertTrue(read("a/client/BoxProxy.java").contains("interface BoxProxy extends EntityProxy { }"));
    }

    @Test
    public void transientPropertiesAndStaticMethodsAreLeftOut() throws IOException {
        // cache is transient on its field and getSize on its getter; both pairs, and the static
        // factory of(), are expected to be left out, leaving only name.
        assertTrue(compile(null, source("Item", "@javax.persistence.Entity public class Item {"
                + " @javax.persistence.Transient private String cache;"
                + " public String getCache() { return null; } public void setCache(String cache) {}"
                + " @javax.persistence.Transient public int getSize() { return 0; } public void setSize(int size) {}"
                + " public static Item of() { return null; }"
                + " public String getName() { return null; } public void setName(String name) {} }")));
        assertTrue(read("a/client/ItemProxy.java").endsWith(
                "interface ItemProxy extends EntityProxy { String getName(); void setName(String name); }"));
    }

    @Test
    public void collectedTypesBecomeProxiesInsideTypeArguments() throws IOException {
        assertTrue(compile(null, EXAMPLE));
        // Address is replaced even two type arguments deep, while String, List and Map keep their
        // names; addresses has no setter, so only the getter appears.
        assertTrue(read("com/acme/client/PersonProxy.java").contains(
                "String getName(); void setName(String name); Map<String, List<AddressProxy>> getAddresses(); }"));
    }

    @Test
    public void outputPackageProviderOptionNamesTheProxyPackage() throws IOException {
        // Shared is loaded by class name, so it must be on the classpath javac sees;
        // com.acme.server maps to com.acme.shared.
        assertTrue(compile("-Asmallprox.outputPackageProvider=" + Shared.class.getName(), EXAMPLE));
        assertTrue(read("com/acme/shared/TeamProxy.java").startsWith("package com.acme.shared;"));

        // A class that cannot be loaded makes the compile call throw.
        assertThrows(RuntimeException.class, () -> compile("-Asmallprox.outputPackageProvider=a.Missing", EXAMPLE));
        // The error is still reported as a diagnostic before the compile call throws.
        assertTrue(reported().contains("ERROR: Couldn't instantiate OutputPackageProvider a.Missing"));
    }

    @Test
    public void smallproxLogRecordsBecomeDiagnostics() throws IOException {
        File team = new File("example/com/acme/server/Team.java");
        // SmallproxProcessor comes first so its init attaches the handler before LoggingProcessor
        // logs; -proc:only skips class generation, and the ERROR diagnostics make the call return
        // false.
        assertFalse(compile(Arrays.<Processor>asList(new SmallproxProcessor(), new LoggingProcessor()),
                Arrays.asList("-proc:only"), team));
        List<String> reported = reported();
        // An INFO record becomes a NOTE, and with no parameters its {0} stays as written.
        assertTrue(reported.contains("NOTE: kept {0}"));
        assertTrue(reported.contains("MANDATORY_WARNING at 8: Team needs care"));
        assertTrue(reported.contains("ERROR: failed"));
        // The thrown exception is reported as its own ERROR, in toString form.
        assertTrue(reported.contains("ERROR: java.lang.IllegalStateException: boom"));
        // The stack frames are reported as notes; this checks the first.
        assertTrue(reported.contains("NOTE: " + LoggingProcessor.BOOM.getStackTrace()[0]));
        // A record at FINE must not show up in any diagnostic.
        assertFalse(reported.toString().contains("dropped"));
    }

    @Test
    public void classWriterWritesAndRendersSource() throws IOException, JClassAlreadyExistsException {
        JDefinedClass foo = new JCodeModel()._class("a.Foo", ClassType.INTERFACE);
        StringWriter out = new StringWriter();
        ClassWriter writer = new ClassWriter(out);
        writer.write(foo);
        writer.close();
        // Whitespace collapsed as read does, so only the tokens are compared.
        assertEquals("package a; public interface Foo { }", out.toString().replaceAll("\\s+", " ").trim());
        // render must produce exactly the text write sent to the writer, whitespace included.
        assertEquals(out.toString(), ClassWriter.render(foo));
    }

    /**
     * Maps ".server" to ".shared", for the provider option.
     */
    public static class Shared implements OutputPackageProvider {
        @Override
        public String outputPackageFor(String inputPackageName) {
            // Every occurrence is replaced, e.g. "com.acme.server" gives "com.acme.shared" and
            // "a.server.server" gives "a.shared.shared".
            return inputPackageName.replace(".server", ".shared");
        }
    }

    /**
     * Logs on the "Smallprox" logger while the processor before it has its handler attached.
     */
    @SupportedAnnotationTypes("*")
    public static class LoggingProcessor extends AbstractProcessor {
        /**
         * Kept in a static field so the test can compare the reported frame with this exception's
         * own stack trace.
         */
        static final IllegalStateException BOOM = new IllegalStateException("boom");

        @Override
        public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
            // The same named instance the processor attached its handler to.
            Logger logger = Logger.getLogger("Smallprox");
            for (Element element : roundEnv.getElementsAnnotatedWith(Entity.class)) {
                logger.fine("dropped");
                logger.info("kept {0}");
                // The simple name fills {0}; the element is not in the pattern, yet the test
                // expects it to give the diagnostic its position.
                logger.log(Level.WARNING, "{0} needs care", new Object[] {element.getSimpleName(), element});
                logger.log(Level.SEVERE, "failed", BOOM);
            }
            return false;
        }
    }

    private boolean compile(String option, File... sources) throws IOException {
        // A null option means no extra compiler options.
        return compile(null, option == null ? new ArrayList<String>() : Arrays.asList(option), sources);
    }

    /**
     * Processors found through the service file on the classpath unless given.
     */
    private boolean compile(List<Processor> processors, List<String> options, File... sources) throws IOException {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager files = javac.getStandardFileManager(diagnostics, null, null);
        // Copied because Arrays.asList returns a fixed-size list, on which addAll would throw
        // UnsupportedOperationException.
        List<String> arguments = new ArrayList<String>(options);
        // -s sets where generated sources go, -d where class files go; read and generated look
        // under generated/.
        arguments.addAll(Arrays.asList("-s", tmp.getRoot() + "/generated", "-d", tmp.getRoot() + "/classes"));
        JavaCompiler.CompilationTask task = javac.getTask(null, files, diagnostics, arguments, null,
                files.getJavaFileObjects(sources));
        // Left unset, javac discovers processors through the service file on the classpath, as a
        // user's build would.
        if (processors != null) {
            task.setProcessors(processors);
        }
        // True only when the compile reported no errors.
        return task.call();
    }

    private File source(String name, String text) throws IOException {
        File file = new File(tmp.newFolder("a", "server"), name + ".java");
        // The package prefix matches the a/server folder, so the given text only needs the class
        // itself.
        Files.write(file.toPath(), ("package a.server; " + text).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(tmp.getRoot(), "generated/" + path).toPath());
        // Collapses every whitespace run to one space and trims, so the expected strings ignore
        // line breaks and indentation.
        return new String(bytes, StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
    }

    private List<String> generated(String path) {
        String[] names = new File(tmp.getRoot(), "generated/" + path).list();
        // File.list gives no set order, so the names are sorted for a stable comparison.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private List<String> reported() {
        List<String> reported = new ArrayList<String>();
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            // Diagnostics with no source, such as "ERROR: failed", get no position; those with one
            // read like "MANDATORY_WARNING at 8: Team needs care".
            String position = diagnostic.getSource() == null ? "" : " at " + diagnostic.getLineNumber();
            reported.add(diagnostic.getKind() + position + ": " + diagnostic.getMessage(null));
        }
        return reported;
    }
}

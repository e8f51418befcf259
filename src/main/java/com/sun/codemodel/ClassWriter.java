/*
 * Wraps a caller's Writer in a JFormatter that writes each JDefinedClass handed to it, and offers
 * a one-call way to render one class into a String.
 */
package com.sun.codemodel;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class ClassWriter {
   private final JFormatter formatter;
   private final Writer writer;

   public ClassWriter(Writer out) {
      formatter = new JFormatter(out);
      writer = out;
   }

   public void write(JDefinedClass cls) {
      formatter.write(cls);
   }

   public void close() throws IOException {
      writer.close();
   }

   public static String render(JDefinedClass cls) {
      StringWriter sw = new StringWriter();
      // Closing a StringWriter has no effect, so this temporary ClassWriter is simply dropped
      // without calling close.
      new ClassWriter(sw).write(cls);
      return sw.toString();
   }
}

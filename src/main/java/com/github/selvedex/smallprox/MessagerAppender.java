package com.github.selvedex.smallprox;

import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;
import javax.tools.Diagnostic.Kind;

/**
 * A {@link Handler} that reports JUL messages using a {@link Messager}.
 */
class MessagerAppender extends Handler {

    /**
     * The {@link SimpleFormatter} used to replace a message's parameters.
     */
    private static final SimpleFormatter FORMATTER = new SimpleFormatter();

    /**
     * The {@code Messager} we will use to report problems.
     */
    private final Messager messager;

    static MessagerAppender forEnvironment(ProcessingEnvironment env) {
        return new MessagerAppender(env);
    }

    private MessagerAppender(ProcessingEnvironment env) {
        messager = env.getMessager();
    }

    /**
     * Records below INFO are dropped. A trailing Element parameter is not formatted but becomes
     * the position of the diagnostic.
     */
    @Override
    public void publish(LogRecord record) {
        Kind messageKind = kindOfMessage(record);

        if (messageKind != null) {
            Object[] parameters = record.getParameters();
            String messageTemplate = record.getMessage();

            // Without parameters the template is printed as is, so placeholders such as {0} stay
            // in the text.
            if (parameters == null || parameters.length == 0) { // There are no
                                                                // parameters
                messager.printMessage(messageKind, messageTemplate);
            } else {
                if (parameters[parameters.length - 1] instanceof Element) { // The last parameter is an element
                    Element element = (Element) parameters[parameters.length - 1];
                    if (parameters.length == 1) { // There's only one parameter and it's an element
                        messager.printMessage(messageKind, messageTemplate, element);
                    } else {
                        // Just copy the other parameters
                        Object[] otherParams = Arrays.copyOfRange(parameters, 0, parameters.length - 1);
                        // This replaces the record's own parameters, so other handlers of the same
                        // record see the shortened array.
                        record.setParameters(otherParams);

                        // Have the formatter replace the other parameters
                        String message = FORMATTER.formatMessage(record);
                        messager.printMessage(messageKind, message, element);
                    }
                } else { // There are parameters but the last one is not an element
                    String message = FORMATTER.formatMessage(record);
                    messager.printMessage(messageKind, message);
                }
            }

            // A thrown exception is always reported as ERROR, whatever the record's level,
            // followed by one NOTE per stack frame.
            if (record.getThrown() != null) {
                Throwable error = record.getThrown();
                messager.printMessage(Kind.ERROR, error.toString());
                for (StackTraceElement stackTraceElement : error.getStackTrace()) {
                    messager.printMessage(Kind.NOTE, stackTraceElement.toString());
                }
            }
        }
    }

    @Override
    public void flush() {
        // do nothing
    }

    @Override
    public void close() throws SecurityException {
        // do nothing
    }

    /**
     * SEVERE and above map to ERROR, WARNING to MANDATORY_WARNING and INFO to NOTE; anything lower
     * gives null.
     */
    private Kind kindOfMessage(LogRecord record) {
        Level level = record.getLevel();
        Kind messageKind;
        if (atLeast(level, Level.SEVERE)) {
            messageKind = Kind.ERROR;
        } else if (atLeast(level, Level.WARNING)) {
            messageKind = Kind.MANDATORY_WARNING;
        } else if (atLeast(level, Level.INFO)) {
            messageKind = Kind.NOTE;
        } else {
            messageKind = null;
        }
        return messageKind;
    }

    private boolean atLeast(Level level, Level minimumLevel) {
        // Compares numeric values, so custom levels fall into the band of the nearest standard
        // level at or below them.
        return level.intValue() >= minimumLevel.intValue();
    }

}

package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

/**
 * An error that stops a collection. Its message is the message id followed by the default text
 * with its {n} filled in; the host's message catalog is not read here.
 */
public class CollectorException extends Exception {
    /**
     * The host's catalog of common collector messages.
     */
    public static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    /**
     * Kept apart from the text so that each table's error carries the id on its own, as
     * Message.setError takes it.
     */
    private final String messageId;

    public CollectorException(String messageId, String catalog, String defaultText,
        Object[] params) {
        // MessageFormat treats a single quote as quoting, so an apostrophe in a default text drops
        // out. With null params, each {n} is left as written.
        super(withId(messageId, MessageFormat.format(defaultText, params)));
        this.messageId = messageId;
    }

    /**
     * For example, "An incorrect value..." becomes "HCVHC0030E An incorrect value...", while a
     * text that already starts with its id is kept as is.
     */
    private static String withId(String messageId, String text) {
        // Some default texts already begin with their id.
        return text.startsWith(messageId) ? text : messageId + " " + text;
    }

    /**
     * @return one error message for each of the collector's tables.
     */
    public Message[] getErrorMessages(CollectorV2 collector) {
        CollectorV2.CollectorTable[] tables = collector.getTables();
        // Every table gets the same error, so the result is as long as getTables().
        Message[] messages = new Message[tables.length];
        for (int i = 0; i < tables.length; i++) {
            messages[i] = new Message(tables[i].getName());
            messages[i].setError(messageId, getMessage());
        }
        return messages;
    }

    /**
     * Error messages for an exception that the collector's executeV2() did not handle: they name
     * the collector, that method and the exception's class.
     */
    public static Message[] createErrorMessagesFromException(CollectorV2 collector,
        Exception exception) {
        return new CollectorException("HCVHC0000E", COMMON_MESSAGE_CATALOG,
            "HCVHC0000E The {0} collector encountered an exception in the {1} " +
            "method. " + "The following exception was not handled: {2}.",
            new Object[] {collector.getClass().getName(), "executeV2()",
                exception.getClass().getName()})
            .getErrorMessages(collector);
    }
}

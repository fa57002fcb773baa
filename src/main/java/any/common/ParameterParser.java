package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Parses the parameter values that the host handed a collector.
 */
public class ParameterParser {
    private final CollectorV2 collector;

    public ParameterParser(CollectorV2 collector) {
        this.collector = collector;
    }

    /**
     * @return each parameter's name mapped to a Vector of its Integer values, empty when the
     *     host gave none.
     * @throws CollectorException HCVHC0030E for a value that is not a whole number or that the
     *     parameter does not accept.
     */
    public Map parseParameters(CollectorParameter[] parameters) throws CollectorException {
        // Hashtable refuses null keys and values, so every parameter needs a name.
        Map parsed = new Hashtable();
        for (int i = 0; i < parameters.length; i++) {
            String name = parameters[i].getName();
            Vector values = new Vector();
            // A name the host left out maps to an empty Vector below, never to a missing key.
            Collection given = (Collection) collector.getParameterValues().get(name);
            if (given != null) {
                for (Iterator it = given.iterator(); it.hasNext();) {
                    String text = it.next().toString();
                    Integer value = null;
                    try {
                        // Surrounding blanks are trimmed, so " 1 " passes, but the error quotes
                        // the untrimmed text.
                        value = Integer.valueOf(text.trim());
                    } catch (NumberFormatException e) {
                        // Refused below, as value stays null.
                    }
                    // The first refused value throws, so no map is returned and values parsed
                    // earlier are dropped.
                    if (value == null || !parameters[i].accepts(value)) {
                        throw new CollectorException("HCVHC0030E",
                            CollectorException.COMMON_MESSAGE_CATALOG,
                            "An incorrect value {0} for parameter {1} was specified.",
                            new Object[] { text, name });
                    }
                    values.add(value);
                }
            }
            parsed.put(name, values);
        }
        return parsed;
    }
}

package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Arrays;
import java.util.List;

/**
 * A whole-number parameter of a collector and the values it accepts.
 */
public class CollectorParameter {
    private final String name;
    private final List acceptedValues;

    /**
     * @param acceptedValues the values that pass parsing; a null entry, as SecUserV2 ends its
     *     list with, matches no value.
     */
    public CollectorParameter(String name, CollectorV2 collector, Integer... acceptedValues) {
        this.name = name;
        // contains() compares with equals, so a parsed Integer matches a listed one of the same
        // value, whatever the instance.
        this.acceptedValues = Arrays.asList(acceptedValues);
    }

    public String getName() {
        return name;
    }

    public boolean accepts(Integer value) {
        return acceptedValues.contains(value);
    }
}

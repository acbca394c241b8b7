package com.dormerix.timing_core.dto;

import java.util.Objects;

/**
 * A competition class. Two classes are equal on the first field both have set, checked in the
 * order id, short name, name.
 */
public class CompClass {
    public ID id;
    public String name_short;
    public String name;

    /**
     * Prefers the short name. This returns null only when both names are null.
     */
    public String getReadable() {
        if (name_short != null) {
            return name_short;
        }

        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompClass)) {
            return false;
        }

        CompClass toCompare = (CompClass) o;

        if (toCompare.id != null && id != null) {
            return Objects.equals(toCompare.id, this.id);
        }

        if (toCompare.name_short != null && name_short != null) {
            return Objects.equals(toCompare.name_short, this.name_short);
        }

        if (toCompare.name != null && name != null) {
            return Objects.equals(toCompare.name, this.name);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return 0; // equals may match on the id, the short name or the name, so one hash for all agrees with it
    }
}

/*
 * Keeps the given list as it is and returns that same reference, with no copy and no null check.
 */
package info;

import java.util.List;

/**
 * The entries reported to an InfoProvider callback.
 */
public final class ClientInfo {
    private final List<?> entries;

    public ClientInfo(List<?> entries) {
        this.entries = entries;
    }

    public List<?> getEntries() {
        return entries;
    }
}

/* Stand-in for the Facebook SDK's settings: keeps the logging behaviours that are switched on. */
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class Settings {
    private static final Set<LoggingBehavior> logging_behaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        logging_behaviors.add(behavior);
    }
}

/* Stand-in for the Facebook SDK's logging behaviours (see Settings). */
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}

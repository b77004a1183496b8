/* Stand-in for the Facebook SDK's graph response (see Request). */
package com.facebook;

public class Response {
    private final Object error;

    Response(Object error) {
        this.error = error;
    }

    public Object getError() {
        return error;
    }
}

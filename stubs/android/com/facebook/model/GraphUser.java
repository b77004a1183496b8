/* Stand-in for the Facebook SDK's graph user (see Request). */
package com.facebook.model;

public interface GraphUser {
}

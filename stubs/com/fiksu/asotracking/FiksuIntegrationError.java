// Stand-in for the Fiksu app-store tracking SDK (not served by Maven Central): raised when it is wired wrongly.
package com.fiksu.asotracking;

public class FiksuIntegrationError extends RuntimeException {

    public FiksuIntegrationError(String message) {
        super(message);
    }
}

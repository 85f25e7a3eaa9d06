/*
 * The shape of an API error body, with one nested error carrying a scope and a message; the fields
 * have no setters, so they are only filled reflectively.
 */
package com.quanovo.btchub.common.models;

public class ApiError {
    public static class Error {
        private String scope;
        private String message;

        public String getScope() { return this.scope; }
        public String getMessage() { return this.message; }
    }

    public Error error;
}

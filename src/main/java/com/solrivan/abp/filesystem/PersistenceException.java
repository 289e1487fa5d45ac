package com.solrivan.abp.filesystem;

/**
 * Thrown when the library, the user data or another persisted object can't be read or written.
 */
public class PersistenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}

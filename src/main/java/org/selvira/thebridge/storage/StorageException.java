/*
 * Checked exception that storage methods throw, keeping the underlying failure as cause.
 */
package org.selvira.thebridge.storage;

/**
 * A storage operation failed.
 */
public class StorageException extends Exception {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}

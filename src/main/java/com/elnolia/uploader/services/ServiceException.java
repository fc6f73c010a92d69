package com.elnolia.uploader.services;

/**
 * A failed folder or album listing; the message is shown to the user as it is.
 */
public class ServiceException extends Exception {
    final ServicePreferences owner;

    public ServiceException(ServicePreferences owner, String message) {
        super(message);
        this.owner = owner;
    }
}

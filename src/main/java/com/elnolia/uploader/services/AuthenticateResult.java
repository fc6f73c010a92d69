package com.elnolia.uploader.services;

/**
 * The sign-in result under the name the Flickr sign-in uses.
 */
public class AuthenticateResult extends AuthResult {
    public AuthenticateResult(AuthenticateActivity owner) {
        super(owner);
    }
}

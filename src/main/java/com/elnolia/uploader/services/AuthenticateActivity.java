package com.elnolia.uploader.services;

/**
 * The sign-in base under the name the Flickr sign-in uses.
 */
public abstract class AuthenticateActivity extends OAuthActivity {
}

package com.elnolia.uploader.services;

/**
 * Outcome of one sign-in step, handed from the task thread to OAuthActivity.
 */
public class AuthResult {
    final OAuthActivity owner;
    /** The flow is over and the activity closes */
    public boolean finished;
    /** There is a message to show */
    public boolean error;
    public String errorMessage;
    /** Next step of the flow, 0 = none */
    public int step;
    /** The service created by the save step, null when none was created */
    public String serviceUuid;
    /** The save step ran */
    boolean saved;

    public AuthResult(OAuthActivity owner) {
        this.owner = owner;
    }
}

package com.zalretec.communication;

/**
 * Receives communicator status codes; the default implementation ignores them.
 */
public abstract class CommunicationCallback {
    public void onCommunicationResult(int the_status) {}
}

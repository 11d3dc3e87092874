package org.ispeech.error;

/**
 * Stand-in for the cloud speech SDK's checked exception of this name.
 */
public class NoNetworkException extends Exception {
}

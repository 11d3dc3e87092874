/*
 * Stand-in for the cloud speech SDK's checked exception of this name.
 */
package org.ispeech.error;

public class InvalidApiKeyException extends Exception {
}

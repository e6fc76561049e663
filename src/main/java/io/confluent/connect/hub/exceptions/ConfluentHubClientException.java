package io.confluent.connect.hub.exceptions;

/** Thrown when the client refuses its input, such as an archive entry outside its target. */
public class ConfluentHubClientException extends RuntimeException {

  public ConfluentHubClientException(String message) {
    super(message);
  }
}

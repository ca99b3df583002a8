/*
 * Receives log messages, optionally tagged with an integer level.
 */
package com.tapjoy;

public interface MessageHandler {

  void log(String message);

  void log(String message, int level);

}

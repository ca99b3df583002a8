/*
 * Integer codes for a success, failure or pending result.
 */
package com.tapjoy;

public class Status
{
  public static final int STATUS_SUCCESS = 1;
  public static final int STATUS_FAILURE = 2;
  public static final int STATUS_PENDING = 3;
}

/*
 * Callback that receives one event described by five int values.
 */
package com.jalvoro.javaclient;

public abstract interface EventCallback
{
  public abstract void onEvent(int value1, int value2, int value3, int value4, int value5);
}

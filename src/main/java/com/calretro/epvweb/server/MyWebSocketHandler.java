/*
 * Declares an empty public class with no fields or methods.
 */
package com.calretro.epvweb.server;

public class MyWebSocketHandler
{
}

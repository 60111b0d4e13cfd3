/*
 * Declares an empty class with no fields or methods.
 */
package com.torvevio.common.util;

public class MessageUtils {

}

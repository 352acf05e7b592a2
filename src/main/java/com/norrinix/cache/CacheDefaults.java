/*
 * Declares a public class with no fields or methods.
 */
package com.norrinix.cache;

public class CacheDefaults {
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.dordanor.stripe;

public class CustomerHandler {
}

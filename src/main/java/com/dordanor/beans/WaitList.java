/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.dordanor.beans;

public class WaitList {
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.dordanor.core.util.sql;

public class SQL {
}

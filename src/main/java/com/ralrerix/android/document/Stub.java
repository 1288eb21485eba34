/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralrerix.android.document;

public class Stub {

}

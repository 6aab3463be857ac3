/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.ralroza.downloadlink;

public class DataBindingTriggerClass {}

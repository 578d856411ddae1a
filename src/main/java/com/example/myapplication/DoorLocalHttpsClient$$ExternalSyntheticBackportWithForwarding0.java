/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.example.myapplication;

public final class DoorLocalHttpsClient$$ExternalSyntheticBackportWithForwarding0 {
}

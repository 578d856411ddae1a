/*
 * Empty public final class with no fields or methods.
 */
package com.example.myapplication;

public final class DoorFirmwareUpdateClient$$ExternalSyntheticBackport1 {}

/*
 * Declares an empty final class with no fields or methods, so it holds no state and does nothing.
 */
package com.example.myapplication;

public final class AttendanceReportCache$Scope$$ExternalSyntheticBackport0 {}

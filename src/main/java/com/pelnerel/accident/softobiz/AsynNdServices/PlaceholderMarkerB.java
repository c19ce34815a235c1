/*
 * Empty final class with no fields, methods or behavior.
 */
package com.pelnerel.accident.softobiz.AsynNdServices;

public final class PlaceholderMarkerB {}

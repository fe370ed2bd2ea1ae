package com.garrorel.android.internal;

/**
 * Base class with no members.
 */
abstract class EmptyBase {}

/*
 * Stand-in for Google Play services' ConnectionResult, which these registries don't serve.
 */
package com.google.android.gms.common;

/**
 * Only SUCCESS is defined here, unlike Play services.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}

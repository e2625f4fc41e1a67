package com.google.ads;

/**
 * Stand-in for the legacy ad SDK's ad request: carries nothing.
 */
public class AdRequest {
}

package com.wa.sdk.user.model;

/**
 * Real-name certification info of the login user, returned by the certification query and the
 * real-name authentication page.
 */
public class WACertificationInfo {
}

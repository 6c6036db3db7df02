/*
 * Empty abstract base type with no members or behavior.
 */
package com.cmcc.travelerdialer.manager;

public abstract class ConnectionSupportBase {}

package com.weldatro.client.filter;

/**
 * WeldatroUtils.getPrincipal casts this attribute, so only a WeldatroPrincipal may be stored
 * under it.
 */
public class ServletConstants {
	/** Session attribute containing the Principal object for this user session */
	public static final String WELDATRO_PRINCIPAL = "com.weldatro.client.filter.WeldatroPrincipal";
}

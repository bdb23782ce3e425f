/*
 * Fixed two-value enumeration with no fields, methods or per-constant behaviour.
 */
package com.weldatro.client.saml2;

public enum Sex
{
    MALE,
    FEMALE
}

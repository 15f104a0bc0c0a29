package com.norbevia.caf;

/**
 * Provides the Cross Application Firewall.
 */
public class CAFFirewall extends CAFFactoryImpl
{
}

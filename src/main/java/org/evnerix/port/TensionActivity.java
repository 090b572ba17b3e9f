/*
 * Game activity that adds nothing to what GameActivity provides.
 */
package org.evnerix.port;

public final class TensionActivity extends GameActivity {}

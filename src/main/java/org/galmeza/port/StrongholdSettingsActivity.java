/*
 * Opens the shared settings screen for the "stronghold" edition.
 */
package org.galmeza.port;

public final class StrongholdSettingsActivity extends SettingsActivity
{
    @Override protected String edition() { return "stronghold"; }
}

/*
 * Launches the shared game activity for the "stronghold" edition.
 */
package org.galmeza.port;

public final class StrongholdGameActivity extends GameActivity
{
    @Override protected String gameEdition() { return "stronghold"; }
}

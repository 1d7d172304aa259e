package org.galmeza.port;

/** Game activity for the Classic edition. */
public final class ClassicGameActivity extends GameActivity {
    /**
     * Same edition string that ClassicSettingsActivity returns.
     */
    @Override protected String gameEdition() { return "classic"; }
}

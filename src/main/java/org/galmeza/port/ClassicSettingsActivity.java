package org.galmeza.port;

/** Settings activity for the Classic edition. */
public final class ClassicSettingsActivity extends SettingsActivity {
    /**
     * Same edition string that ClassicGameActivity returns.
     */
    @Override protected String edition() { return "classic"; }
}

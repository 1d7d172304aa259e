package org.galmeza.port;

/** Game activity for the Extreme edition. */
public final class ExtremeGameActivity extends GameActivity {
    @Override protected String gameEdition() { return "extreme"; }
}

package org.galmeza.port;

/** Settings activity for the Extreme edition. */
public final class ExtremeSettingsActivity extends SettingsActivity {
    @Override protected String edition() { return "extreme"; }
}

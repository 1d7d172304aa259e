package org.galmeza.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.stronghold03.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void applicationStartsInEnglishAndGreetsOnceWhenTheLauncherHasFocus() throws Exception {
        // Entry keeps its state for the process; the tests share one, so a new process starts here.
        for (String field : new String[] {"registered", "shown"}) {
            java.lang.reflect.Field flag = Entry.class.getDeclaredField(field);
            flag.setAccessible(true);
            flag.setBoolean(null, false);
        }
        Entry.install(Host.installed());
        assertTrue(RuntimeEnvironment.getApplication() instanceof Entry);
        Locale.setDefault(Locale.GERMAN);
        ActivityController<LauncherActivity> controller =
            Robolectric.buildActivity(LauncherActivity.class).setup();
        Host.frame();
        assertEquals(Locale.ENGLISH, Locale.getDefault());
        assertEquals("en", controller.get().getResources().getConfiguration().getLocales().get(0)
            .getLanguage());
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("LORVOLIN.ORG", ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test public void launcherShowsTheThreeGameTilesWithTheirIcons() throws Exception {
        Host.installed();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Host.settle(() -> false);
        List<Integer> icons = new ArrayList<>();
        collectIcons(launcher.getWindow().getDecorView(), icons);
        String[] names = {"ic_stronghold", "ic_classic", "ic_extreme", "ic_stronghold"};
        assertEquals(names.length, icons.size());
        for (int i = 0; i < names.length; i++)
            assertEquals(launcher.getResources().getIdentifier(names[i], "mipmap",
                launcher.getPackageName()), (int) icons.get(i));
        String shown = Texts.of(launcher);
        for (String title : new String[] {"Stronghold Crusader", "Crusader Extreme", "Stronghold HD"})
            assertTrue(shown, shown.contains("\n" + title + "\n"));
    }

    private static void collectIcons(View view, List<Integer> icons) {
        if (view instanceof ImageView)
            icons.add(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectIcons(((ViewGroup) view).getChildAt(i), icons);
    }

    @Test public void eachEditionsSettingsOpensItsSectionsAndBackReturnsToTheList() {
        for (Class<? extends SettingsActivity> type : List.of(ClassicSettingsActivity.class,
                ExtremeSettingsActivity.class, StrongholdSettingsActivity.class)) {
            SettingsActivity settings = Robolectric.buildActivity(type).setup().get();
            PreferenceScreen home = settings.getPreferenceScreen();
            for (String section : new String[] {"Graphics", "Audio", "Game"}) {
                Preference entry = home.findPreference("section-" + section.toLowerCase(Locale.ROOT));
                assertEquals(section, entry.getTitle());
                settings.getListView().performItemClick(null, preferenceIndex(home, entry), 0);
                assertTrue(settings.getTitle().toString().startsWith(section + " \u00b7 "));
                settings.onBackPressed();
                assertEquals(home, settings.getPreferenceScreen());
                assertTrue(!settings.isFinishing());
            }
            settings.onBackPressed();
            assertTrue(settings.isFinishing());
        }
    }

    private static int preferenceIndex(PreferenceScreen screen, Preference preference) {
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            if (screen.getPreference(i) == preference) return i;
        throw new AssertionError(preference.getKey());
    }
}

package org.galmeza.port;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FrameSizeTest {
    @Test public void originalModesTakeTheNearestListedHeight() {
        assertArrayEquals(new int[] {1366, 768}, GameActivity.strongholdMode("1360x768", 1, 1, false));
        assertArrayEquals(new int[] {1280, 720}, GameActivity.strongholdMode("700", 2400, 1080, false));
        assertArrayEquals(new int[] {2000, 900}, GameActivity.strongholdMode("880", 2400, 1080, true));
        assertArrayEquals(new int[] {1280, 720}, GameActivity.strongholdMode("tall", 1, 1, false));
    }

    @Test public void autoStaysBetweenSixHundredAndTheDisplay() {
        assertArrayEquals(new int[] {800, 600}, TouchControls.resolution("auto", 1280, 720, 2f, false));
        assertArrayEquals(new int[] {1000, 500}, TouchControls.resolution("auto", 1000, 500, 1f, true));
        assertArrayEquals(new int[] {1280, 720}, TouchControls.resolution("auto", 2560, 1440, 2f, false));
        assertArrayEquals(new int[] {1920, 1080}, TouchControls.resolution("1920x1080", 800, 480, 1f, false));
    }
}

package org.galmeza.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameFilesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test public void checkNeedsAReadableProgramOnlyWhenVerifying() throws Exception {
        File folder = temp.newFolder("game");
        new File(folder, "Stronghold.exe").createNewFile();
        assertTrue(GameFiles.check(folder, "stronghold", true).error.startsWith("Stronghold.exe is empty"));
        GameFiles.Check unverified = GameFiles.check(folder, "stronghold", false);
        assertNull(unverified.error);
        assertTrue(unverified.warning.startsWith("The folders gm, fx are missing"));
        new File(folder, "GM").mkdir();
        assertTrue(GameFiles.check(folder, "stronghold", false).warning.startsWith("The folders fx are"));
        assertTrue(GameFiles.check(folder, "classic", false).error.startsWith("No Stronghold Crusader.exe"));
    }

    @Test public void scanWeighsSavedPathsAgainstTheChosenFolder() throws Exception {
        File both = LauncherTest.game(temp.newFolder("both"), "Stronghold Crusader.exe", true);
        LauncherTest.game(both, "Stronghold_Crusader_Extreme.exe", true);
        File saved = LauncherTest.game(temp.newFolder("saved"), "Stronghold Crusader.exe", true);
        String[] paths = {saved.getPath(), new File(temp.getRoot(), "none").getPath(),
            new File(temp.getRoot(), "none").getPath()};
        GameFiles.Scan automatic = GameFiles.scan(paths, temp.getRoot(), false, true);
        assertEquals(saved.getAbsolutePath(), automatic.paths[0]);
        assertEquals(both.getAbsolutePath(), automatic.paths[1]);
        assertNotNull(automatic.problems[2]);
        assertTrue(!automatic.complete());
        GameFiles.Scan chosen = GameFiles.scan(paths, both, true, true);
        assertArrayEquals(new String[] {both.getAbsolutePath(), both.getAbsolutePath()},
            new String[] {chosen.paths[0], chosen.paths[1]});
        assertNull(chosen.discoveryProblem);
        // An incomplete copy inside the chosen folder loses to a complete one there.
        LauncherTest.game(new File(both, "a-partial"), "Stronghold.exe", false);
        LauncherTest.game(new File(both, "b-full"), "Stronghold.exe", true);
        GameFiles.Scan three = GameFiles.scan(paths, both, true, true);
        assertTrue(three.complete());
        assertEquals(new File(both, "b-full").getAbsolutePath(), three.paths[2]);
        assertTrue(GameFiles.scan(paths, temp.newFolder("empty"), true, true).discoveryProblem
            .startsWith("No game files were found in "));
        assertTrue(GameFiles.scan(paths, new File(temp.getRoot(), "gone"), true, true).discoveryProblem
            .endsWith("is missing or cannot be read."));
    }

    @Test public void namesStayUniqueAndOnlyLostMapNamesAreReplaced() throws Exception {
        File first = temp.newFile("Map.map");
        temp.newFile("Map (2).map");
        assertEquals("Map (3).map", GameFiles.uniqueFile(first).getName());
        assertEquals("README", GameFiles.uniqueFile(new File(temp.getRoot(), "README")).getName());
        assertEquals("maps/Map 0000abcd.map", GameFiles.archiveMapName("maps/??.map", 0xabcd));
        assertEquals("maps/\uFFFD.sav", GameFiles.archiveMapName("maps/\uFFFD.sav", 1));
        assertEquals("maps/Castle.map", GameFiles.archiveMapName("maps/Castle.map", 1));
        File files = temp.newFolder("files");
        assertNull(GameFiles.lastSuccess(files));
        GameFiles.recordSuccess(files, "classic", "/games/Crusader");
        assertArrayEquals(new String[] {"classic", "/games/Crusader"}, GameFiles.lastSuccess(files));
        Files.write(new File(files, "last-success").toPath(), new byte[0]);
        assertNull(GameFiles.lastSuccess(files));
    }
}

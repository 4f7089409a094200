/*
 * Checks two FileSplitter helpers directly on a temporary folder: the order used for file
 * listings, and that merging releases every file it opened.
 */
package com.jalbevo.filecutmerge.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileSplitterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sortFilesPutsFoldersFirstEachByName() throws Exception {
        // b.txt and B.txt can only both exist on a case-sensitive file system; the expected order
        // puts folders first, then files, with "B" before "b".
        tmp.newFile("b.txt");
        tmp.newFile("B.txt");
        tmp.newFolder("z");
        tmp.newFolder("a");
        List<String> names = new ArrayList<>();
        for (File file : FileSplitter.sortFiles(tmp.getRoot().listFiles())) names.add(file.getName());
        assertEquals(List.of("a", "z", "B.txt", "b.txt"), names);
    }

    @Test
    public void mergeFilesClosesEverySource() throws Exception {
        File a = tmp.newFile("a");
        // Passing the same source twice opens it two times, so a stream left open on either pass
        // would show up below.
        FileSplitter.mergeFiles(List.of(a.getPath(), a.getPath()), new File(tmp.getRoot(), "aa").getPath());
        // Each entry in /proc/self/fd is a link to a file this process holds open, and none may
        // still point at the source; this only works on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertNotEquals(a.toPath().toRealPath(), Files.readSymbolicLink(fd.toPath()));
            } catch (IOException closedMeanwhile) {
            }
        }
    }
}

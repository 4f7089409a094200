package com.jalbevo.filecutmerge.io;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSplitterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sortFilesPutsFoldersFirstEachByName() throws Exception {
        tmp.newFile("b.txt");
        tmp.newFile("B.txt");
        tmp.newFolder("z");
        tmp.newFolder("a");
        List<String> names = new ArrayList<>();
        for (File file : FileSplitter.sortFiles(tmp.getRoot().listFiles())) names.add(file.getName());
        assertEquals(List.of("a", "z", "B.txt", "b.txt"), names);
    }
}

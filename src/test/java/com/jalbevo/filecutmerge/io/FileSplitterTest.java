package com.jalbevo.filecutmerge.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileSplitterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void lastPieceTakesTheRemainderAndPiecesJoinBackUnchanged() throws Exception {
        byte[] bytes = new byte[10];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 37);
        File source = tmp.newFile("data.bin");
        Files.write(source.toPath(), bytes);
        File out = tmp.newFolder("out");

        FileSplitter.splitFile(3, source.getPath(), out.getPath() + "/");
        List<String> pieces = new ArrayList<>();
        long[] sizes = new long[3];
        for (int i = 1; i <= 3; i++) {
            File piece = new File(out, "data.bin_" + i);
            sizes[i - 1] = piece.length();
            pieces.add(piece.getPath());
        }
        assertArrayEquals(new long[]{3, 3, 4}, sizes);

        File joined = new File(tmp.getRoot(), "joined.bin");
        FileSplitter.mergeFiles(pieces, joined.getPath());
        assertArrayEquals(bytes, Files.readAllBytes(joined.toPath()));
    }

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

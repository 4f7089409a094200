/*
 * Cuts one file into numbered chunk files and joins files back into one, with a helper that orders
 * directory listings. splitFile divides the length evenly, gives the remainder to the last chunk,
 * and calls copyChunk once per chunk. Each call returns the source offset it reached, which
 * becomes the next chunk's start, so chunks must be produced in order. mergeFiles appends whole
 * files in the order it is given them.
 */
package com.jalbevo.filecutmerge.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSplitter {
    // Copies up to "length" bytes starting at "startOffset" into target; returns the offset reached in the source.
    public static long copyChunk(File file, File target, long startOffset, long length) throws IOException {
        long chunkBytesRead = 0;
        long totalBytesRead = 0;
        FileInputStream fileInputStream = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            fileInputStream = new FileInputStream(file);
            byte[] data;
            // The buffer is capped at 10240000 bytes; shorter chunks get a buffer sized exactly to
            // the chunk length.
            int maxBufferSize = 10240000;
            if (length > maxBufferSize) data = new byte[maxBufferSize];
            else data = new byte[(int) length];
            // The byte count from skip seeds the running source offset, so the returned value is
            // measured from the start of the source.
            totalBytesRead = fileInputStream.skip(startOffset);
            int nread;
            while (true) {
                // The final read is limited to the bytes still owed, so a chunk never exceeds
                // length. For example, length 25,000,000 gives two full reads of 10,240,000 bytes,
                // then one of 4,520,000.
                if ((length - chunkBytesRead) < data.length) nread = fileInputStream.read(data, 0, (int) (length - chunkBytesRead));
                else nread = fileInputStream.read(data);
                chunkBytesRead = chunkBytesRead + nread;
                totalBytesRead = totalBytesRead + nread;

                if (chunkBytesRead > length) break;
                // A read of zero bytes, or the end of the stream, ends the copy.
                if (nread < 1) break;
                fos.write(data, 0, nread);
            }
        } finally {
            if (fos != null) try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fileInputStream != null) try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return totalBytesRead;
    }

    private static String removeTrailingSlash(String directoryPath) {
        // Only one trailing slash is removed, so joining with "/" does not double the separator.
        return directoryPath.endsWith("/") ? directoryPath.substring(0, directoryPath.length() - 1) : directoryPath;
    }

    public static List<File> sortFiles(File[] files) {
        // Directories come before regular files, and each group is sorted by case-sensitive
        // String.compareTo. Entries that are neither a file nor a directory are dropped.
        List<File> listOfFolders = new ArrayList<File>();
        List<File> listOfChilds = new ArrayList<File>();
        for (File file1 : files) {
            if (file1.isFile()) listOfChilds.add(file1);
            else if (file1.isDirectory()) listOfFolders.add(file1);
        }
        Collections.sort(listOfFolders, new Comparator<File>() {
            public int compare(File file1, File file2) {
                return file1.getName().compareTo(file2.getName());
            }
        });

        Collections.sort(listOfChilds, new Comparator<File>() {
            public int compare(File file1, File file2) {
                return file1.getName().compareTo(file2.getName());
            }
        });
        listOfFolders.addAll(listOfChilds);
        return listOfFolders;
    }

    public static void splitFile(int splitCount, String filePath, String destDir) throws IOException {
        File file = new File(filePath);
        long fileLength = file.length(), startOffset = 0;
        // Example: a 10-byte file with splitCount 3 gives chunkLength 3, so chunks _1 and _2 hold
        // 3 bytes each and _3 takes the remaining 4.
        long chunkLength = fileLength / splitCount;
        for (int i = 1; i <= splitCount; i++) {
            if (i == splitCount) chunkLength = fileLength - startOffset;
            // Chunk files are named after the source plus "_i", with i counting from 1.
            startOffset = copyChunk(file, new File(removeTrailingSlash(destDir) + "/" + file.getName() + "_" + i), startOffset, chunkLength);
        }
    }

    public static void mergeFiles(List<String> myFiles, String destinationPath) throws IOException {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(destinationPath);

            int read;
            byte[] buffer = new byte[10240000];
            // Sources are appended in list order, so the list must follow the chunk numbering to
            // rebuild the original.
            for (String src : myFiles) {
                FileInputStream inputStream = new FileInputStream(src);
                try {
                    while ((read = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                } finally {
                    // Each input is closed even if writing it fails.
                    inputStream.close();
                }
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
}

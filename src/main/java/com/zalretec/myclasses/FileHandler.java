/*
 * Writes or appends a string to a file, and reads a whole file into a StringBuffer in blocks of
 * 1024 chars.
 */
package com.zalretec.myclasses;

import android.util.Log;

import com.zalretec.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Whole-file text reads and writes. A failed read gives null.
 */
public class FileHandler {

    public void writeStringToFile(File file, String text, boolean append) {
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(text);
        } catch (IOException e) {
            // A failed write is only logged; the caller is not told.
            Log.e(Common.TAG, "write file: " + e.getMessage());
        }
    }

    public StringBuffer readAllFile(String path) {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it also
            // gives null.
            return readAllFile(new InputStreamReader(new FileInputStream(path)));
        } catch (IOException e) {
            return null;
        }
    }

    public StringBuffer readAllFile(InputStreamReader reader) {
        StringBuffer buffer = new StringBuffer();
        char[] chars = new char[1024];
        // The reader passed in is closed here, on success or failure.
        try (InputStreamReader in = reader) {
            int count;
            while ((count = in.read(chars)) > 0)
                buffer.append(chars, 0, count);
        } catch (IOException e) {
            return null;
        }
        return buffer;
    }
}

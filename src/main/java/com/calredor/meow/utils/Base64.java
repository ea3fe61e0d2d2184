package com.calredor.meow.utils;

import java.io.FileInputStream;
import java.io.IOException;

public class Base64 {

    /**
     * The whole file as one line of Base64.
     */
    public static String encodeFromFile(String fileName) throws IOException {
        // NO_WRAP gives one line without newlines. The whole file is read into memory.
        return android.util.Base64.encodeToString(Http.readAll(new FileInputStream(fileName)), android.util.Base64.NO_WRAP);
    }
}

package com.calredor.meow.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Base64 {

    /**
     * The whole file as one line of Base64.
     */
    public static String encodeFromFile(String fileName) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(fileName).toPath());
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }
}

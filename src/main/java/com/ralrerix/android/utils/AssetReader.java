package com.ralrerix.android.utils;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class AssetReader {

    /**
     * Returns an empty string when the asset cannot be opened, so callers cannot tell a missing
     * asset from an empty one.
     */
    public static String readAssetText(Resources resources, String assetPath){

        String result = "";
        try (InputStream inputStream = resources.getAssets().open(assetPath)) {
            result = readStream(inputStream);
        } catch(IOException ex){
            result = "";
        }

        return result;
    }

    /**
     * Lines are rejoined with "\n", so "a\r\nb\n" comes back as "a\nb". The stream is closed once
     * read.
     */
    public static String readStream(InputStream inputStream){

        StringBuilder buffer = new StringBuilder();

        Scanner scanner = new Scanner(inputStream);
        long line = 0;

        while (scanner.hasNextLine()) {
            if(line++ > 0) {
                buffer.append("\n");
            }
            buffer.append(scanner.nextLine());
        }
        scanner.close();

        return buffer.toString();
    }
}

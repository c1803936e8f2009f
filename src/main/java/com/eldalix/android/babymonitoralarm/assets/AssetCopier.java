/*
 * Copies a bundled asset from the "demosounds" asset folder into the folder named by
 * MyApp.dataDir. It creates that folder first if it is absent, and returns the path of the written
 * copy, or null when opening, reading, writing or closing throws an IOException.
 */
package com.eldalix.android.babymonitoralarm.assets;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.eldalix.android.babymonitoralarm.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {

    public static String copyAssetToFile(Context context, String fileName) {
        AssetManager assetManager = context.getAssets();

        String folder = MyApp.dataDir;

        File folderFile = new File(folder);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }

        try {
            InputStream in = assetManager.open("demosounds/" + fileName);

            // An existing file of the same name in the target folder is overwritten, because
            // FileOutputStream truncates by default.
            File outFile = new File(folderFile + "/" + fileName);
            OutputStream out = new FileOutputStream(outFile);
            copyStream(in, out);
            in.close();
            out.flush();
            out.close();
            return outFile.toString();
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + fileName, e);
        }

        return null;
    }



    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read; a
     * 2500-byte asset takes writes of 1024, 1024 and 452 bytes.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

}

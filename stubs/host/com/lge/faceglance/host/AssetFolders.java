/*
 * Host stand-in for the device's asset listing: Robolectric lists every file below a folder by
 * its path within it, where the device lists the folder's direct entries, files and folders.
 */
package com.lge.faceglance.host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(AssetManager.class)
public class AssetFolders extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] paths = ShadowArscAssetManager10.nativeList(ptr, path);
        if (paths == null) {
            return null;
        }
        Set<String> entries = new LinkedHashSet<>();
        for (String entry : paths) {
            entries.add(entry.split("/", 2)[0]);
        }
        return entries.toArray(new String[0]);
    }
}

/*
 * Stand-in for the native library loader of an outside library that no registry here serves:
 * loads the named native library with System.loadLibrary.
 */
package unnamed;

import android.content.Context;

public class NativeLibraryLoader {

    private static final NativeLibraryLoader INSTANCE = new NativeLibraryLoader();

    public static NativeLibraryLoader getInstance() {
        return INSTANCE;
    }

    public void loadLibrary(Context context, String library) {
        System.loadLibrary(library);
    }

    public void load(Context context, String library) {
        loadLibrary(context, library);
    }
}

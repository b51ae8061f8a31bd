/*
 * Holds one of two forms, chosen by the constructor: a path, or a package with a file name. The
 * getters of the unused form return null, which is how a reader tells the forms apart. All fields
 * are Strings, so the object serialises as it is in an Intent extra.
 */
package com.alnolix.pclutilities;

import java.io.Serializable;

/**
 * A key store or trust store handed to the service as an Intent extra: either a file path, or a
 * file in a package's private files. The password opens a key store.
 */
public class SslObject implements Serializable {

    private final String mPath;
    private final String mPackage;
    private final String mName;
    private final String mPassword;

    /**
     * Path form; the password may be null when the store needs none.
     */
    public SslObject(String path, String password) {
        mPath = path;
        mPackage = null;
        mName = null;
        mPassword = password;
    }

    public SslObject(String packageName, String name, String password) {
        mPath = null;
        mPackage = packageName;
        mName = name;
        mPassword = password;
    }

    public String getPath() {
        return mPath;
    }

    public String getPackage() {
        return mPackage;
    }

    public String getName() {
        return mName;
    }

    public String getPassword() {
        return mPassword;
    }
}

/*
 * Names the suffix added to the package name to form the shared preferences file.
 */
package com.peltaro.assistbox;

public interface Preferences {
    String PREFERENCE_FILE_KEY = "_assistbox_pref";
}

/*
 * Fixed version name and build type strings, published as compile-time constants.
 */
package com.peltaro.assistbox;

public class BuildConfigHelper {
        public static final String VERSION_NAME = "4.1.0-.1-SDK";

        public static final String BUILD_TYPE = "RELEASE";
}

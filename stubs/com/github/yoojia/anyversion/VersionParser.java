// Replacement for the AnyVersion app-update library (not on Maven Central): turns the update
// server's answer into a Version.
package com.github.yoojia.anyversion;

public interface VersionParser {
    Version onParse(String response);
}

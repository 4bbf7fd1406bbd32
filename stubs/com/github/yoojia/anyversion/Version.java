// Replacement for the AnyVersion app-update library (not on Maven Central): a version that its
// VersionParser read from the update server's answer.
package com.github.yoojia.anyversion;

public class Version {
    public final String name;
    public final String note;
    public final String url;
    public final int code;

    public Version(String name, String note, String url, int code) {
        this.name = name;
        this.note = note;
        this.url = url;
        this.code = code;
    }

    @Override
    public String toString() {
        return "Version[" + name + " " + code + ", " + url + ": " + note + "]";
    }
}

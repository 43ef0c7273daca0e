package app.school;

/**
 * Holds an update's version code, download url, SHA-256 digest and version string; the constructor
 * stores them without checking.
 */
public final class UpdateInfo2 {
    public final int versionCode;
    public final String url;
    public final String sha256;
    public final String version;

    public UpdateInfo2(int versionCode, String url, String sha256, String version) {
        this.versionCode = versionCode;
        this.url = url;
        this.sha256 = sha256;
        this.version = version;
    }
}

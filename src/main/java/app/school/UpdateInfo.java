/*
 * One published update from the update feed: its version code and name, download address,
 * SHA-256 digest and size in bytes.
 */
package app.school;

public final class UpdateInfo {
    public final int versionCode;
    public final String version;
    public final String url;
    public final String sha256;
    public final long size;

    public UpdateInfo(int versionCode, String version, String url, String sha256, long size) {
        this.versionCode = versionCode;
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
    }
}

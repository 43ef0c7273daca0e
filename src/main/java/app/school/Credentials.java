/*
 * Immutable holder pairing a SchoolAccount session with a token string and a device id string.
 */
package app.school;

public final class Credentials {
    public final SchoolAccount session; public final String token; public final String deviceId;
    public Credentials(SchoolAccount session, String token, String deviceId) { this.session = session; this.token = token; this.deviceId = deviceId; }
}

/*
 * Immutable holder pairing a LabeledValue session with a token string and a device id string.
 */
package app.school;

public final class Credentials {
    public final LabeledValue session; public final String token; public final String deviceId;
    public Credentials(LabeledValue session, String token, String deviceId) { this.session = session; this.token = token; this.deviceId = deviceId; }
}

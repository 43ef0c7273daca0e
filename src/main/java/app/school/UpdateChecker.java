/*
 * Decides whether an update description in JSON offers a newer build that may be downloaded.
 * parseUpdate returns null when no update is flagged or the version code is not above the current
 * one. Otherwise it accepts the update only after checking the version format, the size, the
 * digest format, the URL shape and host, and an ECDSA signature over those fields; every other
 * failure is thrown. isAllowedHost compares a host with the host in baseUrl, which the static
 * initializer sets once.
 */
package app.school;

import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

public abstract class UpdateChecker {
    /**
     * Its host is one of the hosts an update URL may point to, as checked by isAllowedHost.
     */
    public static final String baseUrl;

    public static UpdateInfo parseUpdate(String json, int currentCode) {
        try {
            JSONObject object = new JSONObject(json);
            boolean verified = false;
            if (object.optBoolean("update", false)) {
                int versionCode = object.optInt("versionCode", 0);
                if (versionCode > currentCode) {
                    String version = object.optString("version", "");
                    // The version must be two dot-separated groups of 1 to 4 digits: "2.15"
                    // passes, while "2.15.1" throws.
                    if (!version.matches("[0-9]{1,4}\\.[0-9]{1,4}")) {
                        String message = "رقم الإصدار في الخدمة غير مفهوم: ".concat(version);
                        throw new Exception(message);
                    }
                    String url = object.optString("url", "");
                    String sha256 = object.optString("sha256", "").toLowerCase(Locale.ROOT);
                    long size = object.optLong("size", 0L);
                    // The size must be from 1 byte to 41943040 bytes (40 × 1024 × 1024), and the
                    // digest must be 64 hex characters after lower-casing, so upper-case digests
                    // are accepted.
                    if (size < 1L || size > 41943040L || !sha256.matches("[0-9a-f]{64}")) {
                        throw new Exception("بيانات ملف التحديث في الخدمة غير مكتملة");
                    }
                    // A malformed URL throws URISyntaxException, which the outer catch rethrows
                    // unchanged.
                    URI uri = new URI(url);
                    // Only https with no user info, no fragment and the default port passes; port
                    // 8443, for example, throws the same unapproved-link message as a wrong host.
                    if ("https".equals(uri.getScheme()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getFragment() == null) {
                        String host = uri.getHost();
                        // The host must equal, ignoring case, either baseUrl's host or one of two
                        // fixed hosts.
                        if (isAllowedHost(host) || "drive.usercontent.google.com".equalsIgnoreCase(host) || "drive.google.com".equalsIgnoreCase(host)) {
                            String sig = object.optString("sig", "");
                            if (sig != null) {
                                try {
                                    if (!sig.isEmpty()) {
                                        // Any decoding or verification error is swallowed, which
                                        // leaves verified false and leads to the signature
                                        // exception below.
                                        byte[] sigBytes = Base64.decode(sig, Base64.DEFAULT);
                                        byte[] keyBytes = Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEQATMVsOoMz1a2SiJLAY+rJxHup4yRDRwulw3Yz41oJPLuk6OrNWitRmIbXNYiu5rhm2brUYaYxYwtv8PScai6g==", Base64.DEFAULT);
                                        // The embedded key is read as an X.509
                                        // SubjectPublicKeyInfo encoding of an EC public key.
                                        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(keyBytes));
                                        Signature verifier = Signature.getInstance("SHA256withECDSA");
                                        verifier.initVerify(publicKey);
                                        // The signed text is a fixed tag line followed by
                                        // versionCode, version, sha256, size and url, one per
                                        // line, so changing any of these in the JSON breaks
                                        // verification. With versionCode 12 and version "1.3", the
                                        // text begins "app-update-v1\n12\n1.3\n".
                                        verifier.update(("app-update-v1\n" + versionCode + "\n" + version + "\n" + sha256 + "\n" + size + "\n" + url).getBytes(StandardCharsets.UTF_8));
                                        verified = verifier.verify(sigBytes);
                                    }
                                } catch (Exception exception) {
                                }
                            }
                            if (verified) {
                                object.optString("notes", "");
                                return new UpdateInfo(versionCode, version, url, sha256, size);
                            } else {
                                throw new Exception("توقيع خلاصة التحديث مش صحيح، فالتحديث اتوقف قبل التنزيل");
                            }
                        } else {
                            throw new Exception("رابط ملف التحديث في الخدمة غير معتمد");
                        }
                    } else {
                        throw new Exception("رابط ملف التحديث في الخدمة غير معتمد");
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions, such as the plain Exceptions above, leave this
            // method without a throws clause; callers receive them unchanged.
            throw sneakyThrow(thrown);
        }
    }

    public static boolean isAllowedHost(String host) {
        try {
            URI uri = new URI(baseUrl);
            // A malformed baseUrl or a missing host counts as not allowed rather than throwing.
            if (uri.getHost() != null && uri.getHost().equalsIgnoreCase(host)) {
                return true;
            }
        } catch (Exception exception) {
        }
        return false;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Always throws; the RuntimeException return type only exists so that callers can write
        // "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    static {
        int[] encoded = {
                51, 22, 29, 0, 4, 68, 170, 163, 242, 234, 200, 134, 200, 223, 201, 172, 190, 176, 247, 131, 136, 131, 218, 142, 102, 122, 126, 107, 48
        };
        // JsonUtils.prepare receives the int table once when the class loads, before baseUrl is
        // assigned.
        JsonUtils.prepare(encoded);
        baseUrl = "https://updates.example";
    }
}

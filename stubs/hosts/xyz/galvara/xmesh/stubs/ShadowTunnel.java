// Stand-in for the app's Go tunnel library (the gomobile binding xyz.galvara.xmesh.tunnel.Tunnel and
// its native code), which cannot be had here: a Robolectric shadow, registered in
// robolectric.properties. Its small logic is real: X25519 keys (base64 of 32 bytes) and the tunnel
// config built from the peers' JSON as key=value lines (keys in hex). The packet engine is not
// rebuilt: start/stop only keep whether it runs and with what config; it moves no packets.
package xyz.galvara.xmesh.stubs;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Base64;
import javax.crypto.KeyAgreement;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import xyz.galvara.xmesh.tunnel.Tunnel;

@Implements(Tunnel.class)
public class ShadowTunnel {
    private static volatile String config;

    /** Skips Seq.touch() and _init(): there is no native library. */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static String generatePrivateKey() {
        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        k[0] &= (byte) 248; k[31] &= 127; k[31] |= 64;
        return Base64.getEncoder().encodeToString(k);
    }

    /** X25519 of the private key and the base point u = 9 (SunEC's keys, kept in one provider). */
    @Implementation
    protected static String publicFromPrivate(String privateKeyBase64) throws Exception {
        KeyFactory kf = KeyFactory.getInstance("XDH", "SunEC");
        KeyAgreement ka = KeyAgreement.getInstance("XDH", "SunEC");
        ka.init(kf.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, key(privateKeyBase64))));
        ka.doPhase(kf.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
        return Base64.getEncoder().encodeToString(ka.generateSecret());
    }

    /** This device's key and port, then per peer its key, endpoint and allowed IPs. */
    @Implementation
    protected static String buildConfig(String privateKeyBase64, long port, String peersJson) throws Exception {
        StringBuilder out = new StringBuilder("private_key=" + hex(key(privateKeyBase64)) + "\nlisten_port=" + port + "\n");
        JSONArray peers = new JSONArray(peersJson);
        for (int i = 0; i < peers.length(); i++) {
            JSONObject p = peers.getJSONObject(i);
            out.append("public_key=").append(hex(key(p.getString("public_key")))).append('\n');
            if (!p.optString("endpoint").isEmpty()) out.append("endpoint=").append(p.getString("endpoint")).append('\n');
            out.append("allowed_ip=").append(p.getString("virtual_ip")).append("/32\n");
            JSONArray routes = p.optJSONArray("routes");
            for (int j = 0; routes != null && j < routes.length(); j++) out.append("allowed_ip=").append(routes.getString(j)).append('\n');
            if (p.optBoolean("exit")) out.append("allowed_ip=0.0.0.0/0\n");
        }
        return out.toString();
    }

    @Implementation
    protected static void start(long fd, String uapi) { config = uapi; }

    @Implementation
    protected static void stop() { config = null; }

    /** Byte totals moved, "rx,tx": this engine moves no packets. */
    @Implementation
    protected static String counters() { return "0,0"; }

    /** The engine holds no sockets of its own. */
    @Implementation
    protected static String socketFDs() { return ""; }

    /** The config the engine runs with, or null when stopped. */
    public static String running() { return config; }

    private static byte[] key(String base64) {
        byte[] k = Base64.getDecoder().decode(base64.trim());
        if (k.length != 32) throw new IllegalArgumentException("密钥应为 32 字节");
        return k;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}

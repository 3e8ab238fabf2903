package xyz.galvara.xmesh.tunnel;

import go.Seq;

// Tunnel is the native bridge to the Go tunnel library.
public abstract class Tunnel {
    static { Seq.touch(); _init(); }
    /**
     * Private so the class is never instantiated or subclassed; all access is static.
     */
    private Tunnel() {}

    /**
     * Runs once from the static initializer, after Seq.touch() has loaded the Go bridge, so the
     * native side is set up before any other call.
     */
    private static native void _init();

    // generatePrivateKey returns a new private key.
    public static native String generatePrivateKey() throws Exception;

    // publicFromPrivate returns the public key for the given private key.
    public static native String publicFromPrivate(String privateKeyBase64) throws Exception;

    // buildConfig returns the tunnel config built from the given values.
    public static native String buildConfig(String privateKeyBase64, long port, String peersJson) throws Exception;

    // start brings up the tunnel on the given file descriptor using the
    // provided config.
    public static native void start(long fd, String uapi) throws Exception;

    // stop tears down the tunnel.
    public static native void stop();

    // counters returns the current traffic counters.
    public static native String counters();

    // socketFDs returns a snapshot of the tunnel's socket descriptors.
    public static native String socketFDs();

    /**
     * Calling this only forces the class to load, which runs the static initializer.
     */
    public static void touch() {}
}

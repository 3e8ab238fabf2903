// Stand-in for the TUN device behind VpnService.Builder, which Robolectric does not have
// (its establish() returns null): a Robolectric shadow, registered in robolectric.properties.
// The device takes the addresses that the control-plane stand-in hands out on this machine
// (127.0.0.x, which the real Builder refuses as loopback), keeps the interface's configuration,
// and establish() hands back a real descriptor: the read end of a pipe.
package xyz.galvara.xmesh.stubs;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The last interface established: "address/prefix", routes, then "!excluded/prefix". */
    public static volatile List<String> lastInterface = new ArrayList<>();

    @RealObject private VpnService.Builder real;
    private final List<String> config = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        config.add(address.getHostAddress() + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        config.add(address.getHostAddress() + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        config.add("!" + prefix);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        lastInterface = new ArrayList<>(config);
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}

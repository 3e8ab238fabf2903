// Compile stand-in for gomobile's runtime class go.Seq, which the Go tunnel library's binding
// (xyz.galvara.xmesh.tunnel.Tunnel) imports. The real one loads the native library; that library
// cannot be had here, so under Robolectric the Tunnel shadow in stubs/hosts takes Tunnel's place.
package go;

public abstract class Seq {
    private Seq() {}

    public static void touch() {}
}

// Host stand-in completing Robolectric, not app code: android.net.LocalServerSocket over the JDK's
// unix-domain server channel that ShadowLocalSocket bound.
package com.cytabex.vpntube.shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Only the descriptor constructor: it listens on the channel of an already bound LocalSocket. */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel server;
    private FileDescriptor fd;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        server = ShadowLocalSocket.boundChannel(fd);
        if (server == null) {
            throw new IOException("no bound LocalSocket for this descriptor");
        }
        this.fd = fd;
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).setChannel(server.accept());
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        ShadowLocalSocket.unbind(fd);
        server.close();
    }
}

// Host stand-in completing Robolectric, not app code: Robolectric has no shadow of
// android.net.LocalSocket (its own "socket not created"), so a filesystem-namespace LocalSocket is
// carried by the JDK's unix-domain socket channels here.
package com.cytabex.vpntube.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A bound socket is a listening server channel, handed on through the token that
 * getFileDescriptor returns; a connected one (from accept) is a socket channel. Descriptors cannot
 * cross a JDK unix socket: those given for sending are only recorded, none are ever received.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static final Map<FileDescriptor, ServerSocketChannel> BOUND =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private ServerSocketChannel server;
    private final FileDescriptor token = new FileDescriptor();
    private volatile SocketChannel channel;
    private final List<FileDescriptor> sentDescriptors = Collections.synchronizedList(new ArrayList<>());

    /** The listening channel that a bound LocalSocket's descriptor stands for, or null. */
    static ServerSocketChannel boundChannel(FileDescriptor fd) {
        return BOUND.get(fd);
    }

    static void unbind(FileDescriptor fd) {
        BOUND.remove(fd);
    }

    void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

    /** Every descriptor the app gave setFileDescriptorsForSend. */
    public List<FileDescriptor> sentDescriptors() {
        return new ArrayList<>(sentDescriptors);
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        if (address.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only the FILESYSTEM namespace is supported here");
        }
        if (server != null) {
            throw new IOException("already bound");
        }
        Path path = Path.of(address.getName());
        Files.deleteIfExists(path);
        ServerSocketChannel channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.bind(UnixDomainSocketAddress.of(path));
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        server = channel;
        BOUND.put(token, channel);
    }

    @Implementation
    protected synchronized boolean isBound() {
        return server != null;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return token;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel ch = connected();
        // Not Channels.newInputStream: its reads hold the channel's blocking lock, which would
        // stall writes from other threads while a read waits.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : ch.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final SocketChannel ch = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    ch.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        return null;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        if (fds != null) {
            sentDescriptors.addAll(Arrays.asList(fds));
        }
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            BOUND.remove(token);
            server.close();
        }
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) {
            throw new IOException("not connected");
        }
        return channel;
    }
}

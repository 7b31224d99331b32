/*
 * Binds a filesystem UNIX socket in the app cache directory and waits for the VPN process to
 * connect. It then relays each line the process sends, together with any file descriptors passed
 * alongside, to a ManagementCommander. The constructor binds the socket, builds the commander over
 * a shared descriptor list and starts the thread, so accepting begins at once. run serves exactly
 * one client: it closes the listener and hands the client socket to the commander before reading.
 * shutdown sets the closing flag, asks the process to stop through the commander, waits, then
 * closes whichever socket is open so run can finish.
 */
package com.cytabex.vpntube.core;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.cytabex.vpntube.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * Listener thread of the UNIX management socket used by the OpenVPN process to receive commands and send responses.
 *
 */
class ManagementSocketThread extends Thread
{
    private final VPNService vpnService;
    private LocalServerSocket serverSocket;
    private LocalSocket clientSocket;
    private ManagementCommander commandHandler;
    /**
     * Volatile because shutdown writes it from the caller's thread while run reads it before each
     * line.
     */
    private volatile boolean closing = false;
    /**
     * Shared with the commander: run appends the descriptors received over the socket, and the
     * same list object is handed to the commander.
     */
    private final LinkedList<FileDescriptor> fileDescriptors;

    /**
     * Default constructor.
     * Opens listener socket and starts the thread.
     *
     * @param vpnService - information about the associated VPN.
     */
    ManagementSocketThread(final VPNService vpnService)
    {
        this.vpnService = vpnService;
        fileDescriptors = new LinkedList<FileDescriptor>();
        // The socket is bound before start so that run can call accept at once. start comes last,
        // so run sees every field already set.
        createServerSocket();
        commandHandler = new ManagementCommander(fileDescriptors, vpnService);
        start();
    }

    /**
     * Creates network socket.
     * Socket file is created inside application cache directory. File is unique for each application.
     *
     */
    private void createServerSocket()
    {
        final String socketName = vpnService.getCacheDir().getAbsolutePath() + File.separator + "managsocket";
        final LocalSocket socket = new LocalSocket();

        // Allows up to ten bind attempts spaced 500 ms apart, about five seconds in all. The loop
        // stops as soon as a bind succeeds, because isBound then returns true.
        int tries = 10;
        while (!socket.isBound() && tries > 0) {
            try
            {
                final LocalSocketAddress serverSocketAddress =
                        new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.FILESYSTEM);
                socket.bind(serverSocketAddress);
            }
            catch (IOException e)
            {
                Logger.logThrowable("VPNManagementSocket", "Unable to open management socket", e);
                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            tries--;
        }
        try {
            // Wraps the bound descriptor as a listener. An IOException here becomes an
            // IllegalStateException, so the constructor fails and start is never reached.
            this.serverSocket = new LocalServerSocket(socket.getFileDescriptor());
        } catch (IOException e) {
            Logger.logThrowable("VPNManagementSocket", "Unable create local server socket", e);
            throw new IllegalStateException("Can't open management socket");
        }
    }

    /**
     * Closes VPN management socket and stops thread.
     */
    void shutdown() {
        //Shutdown the management thread
        if (commandHandler != null) {
            closing = true;

            // Asks the process to exit with SIGINT before any socket is closed. The 500 ms pause
            // below gives it time to act on the signal.
            commandHandler.sendCommand("signal SIGINT");

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // close socket
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                    clientSocket=null;
                } catch (IOException e) {
                    Logger.logThrowable("VPNManagementSocket", "Unable to close local socket", e);
                }
            } else {
                // No process has connected yet: closing the listener ends the wait in accept.
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    Logger.logThrowable("VPNManagementSocket", "Unable to close server socket", e);
                }
            }
            // Clearing the handler makes a repeated shutdown call do nothing, and makes
            // getCommandHandler return null from then on.
            commandHandler = null;
        }
    }

    /**
     * Returns null once shutdown has run.
     */
    ManagementCommander getCommandHandler()
    {
        return commandHandler;
    }

    @Override
    public void run()
    {
        //Accept server request from ovpn process
        BufferedReader serverResponseReader = null;
        try {
            // Blocks until the process connects. If shutdown closes the listener first, accept
            // throws and the outer catch logs it.
            clientSocket = serverSocket.accept();
            final InputStream inputStream = clientSocket.getInputStream();
            serverResponseReader = new BufferedReader(new InputStreamReader(inputStream), 4096);

            //close server socket after connection established
            serverSocket.close();

            // Gives the commander the connected socket so it can write commands back on the same
            // connection.
            commandHandler.setSocket(clientSocket);

            try {
                //listen for server message
                String serverMessage;
                do {
                    // The flag is checked only between lines, so a read that is already blocked
                    // keeps waiting until data arrives or the socket is closed.
                    if (closing) {
                        Logger.info("VPNManagementSocket", "Socket is closed. Breaking...");
                        break;
                    }

                    // Returns null at end of stream. That null is still passed to processInput
                    // once before the loop condition stops the loop.
                    serverMessage = serverResponseReader.readLine();

                    //read export file descriptor and add to collection
                    final FileDescriptor[] ancillaryFileDescriptors = clientSocket.getAncillaryFileDescriptors();
                    if (ancillaryFileDescriptors != null) {
                        Collections.addAll(fileDescriptors, ancillaryFileDescriptors);
                    }

                    commandHandler.processInput(serverMessage);
                } while (serverMessage != null);
            } catch (IOException e) {
                Logger.logThrowable("VPNManagementSocket", "Error while reading from management socket", e);
            }
            Logger.info("VPNManagementSocket", "Finishing management thread");
        } catch (Exception e) {
            Logger.logThrowable("VPNManagementSocket", "Error in management socket thread", e);
        } finally {
            if (serverResponseReader != null) {
                try {
                    serverResponseReader.close();
                } catch (IOException e) {
                    Logger.logThrowable("VPNManagementSocket", "Unable to close buffered reader", e);
                }
            }
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (IOException e) {
                    Logger.logThrowable("VPNManagementSocket", "Unable to close local socket", e);
                }
            }
        }
        // Resets the flag after cleanup, so it does not stay set once the thread has ended.
        closing = false;//when process completed set closing value back to false
    }
}

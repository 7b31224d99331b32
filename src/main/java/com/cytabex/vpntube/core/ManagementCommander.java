package com.cytabex.vpntube.core;

import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;

import com.cytabex.vpntube.Logger;
import com.cytabex.vpntube.util.NatUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.LinkedList;

/**
 * The app's side of OpenVPN's management interface: answers the program's requests, follows its
 * state and byte counts, and sends the commands that pause, resume and stop it.
 */
class ManagementCommander {
    private static final String TAG = "ManagementCommander";

    private final LinkedList<FileDescriptor> fileDescriptors;
    private final VPNService vpnService;
    private LocalSocket socket;
    /**
     * Set while the program waits in its hold state for a resume.
     */
    private boolean holdWaiting;

    ManagementCommander(LinkedList<FileDescriptor> fileDescriptors, VPNService vpnService) {
        this.fileDescriptors = fileDescriptors;
        this.vpnService = vpnService;
    }

    void setSocket(LocalSocket socket) {
        this.socket = socket;
        sendCommand("bytecount " + TrafficCounter.updateIntervalMillis / 1000);
        sendCommand("state on");
    }

    synchronized void sendCommand(String command) {
        if (socket == null) {
            Logger.warn(TAG, "No management connection for: " + command);
            return;
        }
        try {
            OutputStream output = socket.getOutputStream();
            output.write((command + "\n").getBytes());
            output.flush();
        } catch (IOException e) {
            Logger.logThrowable(TAG, "Unable to send management command: " + command, e);
        }
    }

    /**
     * One line from the program; null when its stream has ended.
     */
    void processInput(String line) {
        if (line == null) {
            Logger.info(TAG, "Management stream ended");
            return;
        }
        if (!line.startsWith(">") || !line.contains(":")) {
            return;
        }
        String type = line.substring(1, line.indexOf(':'));
        String body = line.substring(line.indexOf(':') + 1);
        switch (type) {
            case "HOLD":
                if (vpnService.pauseReason == null) {
                    sendCommand("hold release");
                } else {
                    holdWaiting = true;
                }
                break;
            case "BYTECOUNT":
                String[] counts = body.split(",");
                vpnService.getTrafficCounter().updateByteCounters(Long.parseLong(counts[0].trim()), Long.parseLong(counts[1].trim()));
                break;
            case "STATE":
                // time,state,description,local tunnel IP,remote server IP,...
                String[] fields = body.split(",", -1);
                if (fields.length > 4 && "CONNECTED".equals(fields[1])) {
                    vpnService.onConnected(fields[4], fields[4]);
                }
                break;
            case "NEED-OK":
                processNeedOk(body);
                break;
            default:
                Logger.debug(TAG, line);
        }
    }

    /**
     * Need 'NAME' ... : answered with needok 'NAME' ok, or cancel when the tunnel cannot open.
     */
    private void processNeedOk(String body) {
        int start = body.indexOf('\'');
        int end = body.indexOf('\'', start + 1);
        String need = body.substring(start + 1, end);
        String[] args = body.substring(end + 1).trim().split(" ");
        String answer = "ok";
        switch (need) {
            case "PROTECTFD":
                FileDescriptor fd = fileDescriptors.pollFirst();
                if (fd != null) {
                    int fdInt = getFdInt(fd);
                    if (!vpnService.protect(fdInt)) {
                        Logger.warn(TAG, "Unable to protect socket " + fdInt);
                    }
                    NatUtils.closeFd(fdInt);
                }
                break;
            case "IFCONFIG":
                CidrRoute address = new CidrRoute(args[0], args[1]);
                vpnService.getBuilder().addAddress(address.address, address.prefixLength);
                if (args.length > 2) {
                    vpnService.getBuilder().setMtu(Integer.parseInt(args[2]));
                }
                break;
            case "ROUTE":
                vpnService.getIncludedRoutes().add(new CidrRoute(args[0], args[1]), true);
                break;
            case "DNSSERVER":
                vpnService.getDnsServers().add(args[0]);
                break;
            case "OPENTUN":
                ParcelFileDescriptor pfd = vpnService.establishTunnel();
                if (pfd == null) {
                    answer = "cancel";
                    break;
                }
                socket.setFileDescriptorsForSend(new FileDescriptor[]{pfd.getFileDescriptor()});
                sendCommand("needok '" + need + "' " + answer);
                socket.setFileDescriptorsForSend(null);
                try {
                    pfd.close();
                } catch (IOException e) {
                    Logger.logThrowable(TAG, "Unable to close the tun descriptor", e);
                }
                return;
            default:
                // PERSIST_TUN_ACTION and the rest need nothing from the app
                break;
        }
        sendCommand("needok '" + need + "' " + answer);
    }

    /**
     * The descriptor's number: Android's FileDescriptor hands it out through getInt$, the JVM's
     * keeps it in its field "fd".
     */
    private static int getFdInt(FileDescriptor fd) {
        try {
            return (Integer) FileDescriptor.class.getDeclaredMethod("getInt$").invoke(fd);
        } catch (Exception e) {
            try {
                Field field = FileDescriptor.class.getDeclaredField("fd");
                field.setAccessible(true);
                return field.getInt(fd);
            } catch (Exception ex) {
                throw new IllegalStateException("Unable to read the descriptor number", ex);
            }
        }
    }

    /**
     * Puts the program on hold until resume.
     */
    void pause(VPNService.PauseReason reason) {
        vpnService.pauseReason = reason;
        sendCommand("signal SIGUSR1");
    }

    void resume() {
        vpnService.pauseReason = null;
        if (holdWaiting) {
            holdWaiting = false;
            sendCommand("hold release");
        }
    }

    void onNetworkChange(boolean sameNetwork) {
        sendCommand(sameNetwork ? "network-change samenetwork" : "network-change");
    }
}

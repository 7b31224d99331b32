/*
 * Runs the VPN binary with the app's config file as a child process, logs each line of its merged
 * output, and reports events to VPNService. A line showing a SIGINT exit triggers an exit check,
 * and certain error lines trigger onNetworkUnreachable. When the output ends, the thread waits
 * until the process has really exited and then calls onProcessDone. The exited flag keeps that
 * call from being made twice.
 */
package com.cytabex.vpntube.core;

import com.cytabex.vpntube.Logger;
import com.cytabex.vpntube.util.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * Starts VPN process and handles its lifecycle.
 *
 */
class VpnProcessThread extends Thread
{
    private static final String TAG = CommonUtils.getLogTag(VpnProcessThread.class, "VPNProcess");

    private Process process;
    private final VPNService vpnService;
    /**
     * Set once the exit has been reported. checkExitStatus runs both on the SIGINT line and after
     * the output ends, and this flag lets the second run do nothing.
     */
    private boolean exited = false;
    private final String configPath;
    private final String binaryPath;


    /**
     * Default constructor.
     *
     * @param vpnService - information about the associated VPN.
     */
    VpnProcessThread(final VPNService vpnService) {
        this.vpnService = vpnService;
        // Both paths are resolved once here; run checks that the files exist before starting
        // anything.
        configPath = VPNBinaryHelper.getConfigFilePath(this.vpnService);
        binaryPath = VPNBinaryHelper.getBinaryPath(this.vpnService);
    }

    private String getNativeLibraryDir()
    {
        return vpnService.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Recursive method to check for exit status of ovpn process.
     * On exit - notifies the VPN service on the status change.
     *
     */
    private void checkExitStatus()
    {
        // exitValue throws IllegalThreadStateException while the process is still running. The
        // catch then sleeps 300 ms and calls this method again, so it polls every 300 ms until the
        // exit. An interrupt stops the polling without reporting the exit.
        try {
            if (!exited) {
                // A process that failed to start counts as done, with -1 as its exit code.
                final int exitValue = process == null ? -1 : process.exitValue();
                Logger.info(TAG, "VPN Process done. Exit code:" + exitValue);
                exited = true;
                vpnService.onProcessDone();
            }
        }
        catch (IllegalThreadStateException ex) {
            try
            {
                Logger.info(TAG, String.format("Wait for exiting %d ms.", 300L));
                TimeUnit.MILLISECONDS.sleep(300L);
                checkExitStatus();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run()
    {
        Thread.currentThread().setName("VPNProcess thread");

        // Throwing here ends the thread before any process starts, so onProcessDone is not called
        // for this run.
        if (!new File(binaryPath).exists())
            throw new IllegalStateException("OPVN binary file was not found");

        if (!new File(configPath).exists())
            throw new IllegalStateException("OVPN config file was not found");

        final ProcessBuilder processBuilder = new ProcessBuilder(binaryPath, "--config", configPath, "--mute-replay-warnings");
        final String libraryDir = getNativeLibraryDir();
        // Points the loader at the app's native library directory so the binary can load the
        // shared libraries shipped with the app.
        processBuilder.environment().put("LD_LIBRARY_PATH", libraryDir);
        // Merges stderr into stdout, so the single reader below sees every message, including the
        // error lines matched in the loop.
        processBuilder.redirectErrorStream(true);

        BufferedReader reader = null;
        try
        {
            process = processBuilder.start();
            // Closes the process's stdin at once, since nothing is ever written to it.
            process.getOutputStream().close();
            final InputStream stdout = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stdout));

            // readLine returns null once the process closes its output, which ends the loop.
            for (String line; (line = reader.readLine()) != null; ) {
                Logger.debug(TAG, line);

                // A line must contain both "EXITING" and "SIGINT" to count. continue then skips
                // the unreachable checks for that line.
                if (line.contains("EXITING") && line.contains("SIGINT")) {
                    // shutdown signal captured
                    checkExitStatus();
                    continue;
                }

                // Any of these three output fragments counts as lost connectivity. The service is
                // notified every time a matching line appears, not just once.
                if (line.contains("Network is unreachable (code=101)") || line.contains("Connection timed out (code=110)") ||
                        line.contains("1 SIGUSR1[connection failed(soft),init_instance]")) {
                    vpnService.onNetworkUnreachable();
                }
            }
        }
        catch (IOException e)
        {
            // If start itself fails, process stays null and the final exit check reports -1.
            Logger.logThrowable(TAG, "Error start OVPN process ", e);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
        Logger.info(TAG, "Leaving VPN process thread");
        // Runs whether or not the process started. If the SIGINT line has already reported the
        // exit, the exited flag makes this call do nothing.
        checkExitStatus();
    }
}

package com.cytabex.vpntube.ads;

/**
 * Lifecycle of the ads of one screen.
 */
public abstract class AdManagerBase {

    public abstract void onAdReady();

    public abstract void onAdHidden();

    public abstract void start();

    public abstract void pause();

    public abstract void release();

    public abstract void resume();
}

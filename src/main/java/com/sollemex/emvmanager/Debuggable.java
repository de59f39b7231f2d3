/*
 * Gives subclasses a protected debug flag, false until setDebug changes it.
 */
package com.sollemex.emvmanager;

public abstract class Debuggable {

    protected boolean isDebugging = false;

    public void setDebug(boolean isDebugging) {
        this.isDebugging = isDebugging;
    }

}

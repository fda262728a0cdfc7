/*
 * Extends ddmlib's output receiver, so its implementations also work wherever ddmlib expects one.
 */
package com.testin.itestin.shell;

public interface IShellOutputReceiver extends com.android.ddmlib.IShellOutputReceiver {
}

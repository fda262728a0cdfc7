/*
 * ddmlib's line-splitting receiver, also typed as this package's receiver so that ShellExecutor
 * accepts it.
 */
package com.testin.itestin.shell;

public abstract class MultiLineReceiver extends com.android.ddmlib.MultiLineReceiver implements IShellOutputReceiver {
}

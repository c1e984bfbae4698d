package com.welromex.ee.stream.watch;

import net.sf.saxon.trans.QuitParsingException;

/**
* The purpose of a Terminator is for a watch to be able to abort streaming. The terminate() method
* is called when the watch has no more work to do.
*/

public class Terminator {
    /**
     * The shared instance does nothing on terminate(), so streaming runs on to the end of the
     * input.
     */
    private static Terminator THE_INSTANCE = new Terminator();

    public static Terminator getInstance() {
        return THE_INSTANCE;
    }

    public void terminate() throws QuitParsingException {
    }
}

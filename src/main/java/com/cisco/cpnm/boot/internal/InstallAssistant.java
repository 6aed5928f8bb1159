package com.cisco.cpnm.boot.internal;

import java.io.File;
import java.io.PrintStream;

/**
 * Base of install steps: each step is run on one package directory and reports to pStream.
 */
public abstract class InstallAssistant {
    /**
     * Declares no checked exceptions, so each step handles its own failures.
     */
    public abstract void execute(File sourcePackageDir, PrintStream pStream);
}

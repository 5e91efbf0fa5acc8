package com.calretro.rmisubstitute.param.archive;

/** Whether an archive retrieve skips studies already present at the target. */
public enum ForceMode { NONE, FORCE }

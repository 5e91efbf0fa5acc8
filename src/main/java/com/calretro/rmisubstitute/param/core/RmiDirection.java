package com.calretro.rmisubstitute.param.core;

/** UP is toward the parent, DOWN toward the children. */
public enum RmiDirection { UP, DOWN }

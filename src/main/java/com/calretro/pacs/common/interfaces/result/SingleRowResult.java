package com.calretro.pacs.common.interfaces.result;

/**
 * A result of exactly one row.
 */
public interface SingleRowResult extends Result {
}

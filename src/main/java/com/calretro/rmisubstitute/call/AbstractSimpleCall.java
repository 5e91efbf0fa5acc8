package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIContext;

import java.io.Serializable;

/**
 * A call that runs where it is invoked; it sends its parts to other devices itself.
 */
public abstract class AbstractSimpleCall<T extends Serializable> extends RmiSubstituteCall<T> {
	private static final long serialVersionUID = 1L;

	public abstract T run(RMIContext ctx) throws Exception;

	public T execute(RMIContext ctx) throws Exception {
		return run(ctx);
	}
}

package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RedirectCallException;

import java.io.Serializable;

/**
 * A call that runs on the device it reaches. Its run may throw a RedirectCallException to have
 * the same call sent on to a neighbour.
 */
public abstract class AbstractSingleCall<T extends Serializable> extends RmiSubstituteCall<T> {
	private static final long serialVersionUID = 1L;

	public abstract T run(RMIContext ctx) throws Exception;

	public T execute(RMIContext ctx) throws Exception {
		try {
			return run(ctx);
		}
		catch (RedirectCallException r) {
			return RMISubstituteCore.invokeThere(ctx, r.getTargetDevice(), this);
		}
	}
}

/*
 * Holds image tasks in the base scheduler's heap without starting or dropping any, since both
 * hooks are empty. GetFirst and GetNext walk the heap's node list through one shared cursor, so
 * GetFirst must be called first.
 */
package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERHeap;
import com.calretro.epvlib.erbase.ERSchedulerST;

public class ERImageScheduler extends ERSchedulerST
{
	public ERImageScheduler()
	{
		super(1);
	}
	
	@Override
	public synchronized void StartNextTask()
	{
		//Intentionally empty
	}

	@Override
	public synchronized void ScratchOne()
	{
		//Intentionally empty
	}
	
	ERHeap.HEAP_NODE iter = null;

	public ERImageTask GetFirst()
	{
		iter = m_TaskHeap.m_head;
		
		if( iter == null )
			return null;
				
		return (ERImageTask)iter.data;
	}
	
	public ERImageTask GetNext()
	{
		if( iter == null )
			return null;
		
		iter = iter.next;
		if( iter == null )
			return null;
		
		return (ERImageTask)iter.data;
	}
		
}

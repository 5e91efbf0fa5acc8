package com.calretro.epvlib.erbase;

/**
 * A unit of work for an ERSchedulerST. Run is called when the scheduler starts the task; the
 * task then occupies a run slot until Finished (or the scheduler's ScratchOne) releases it.
 */
public abstract class ERTask
{
	protected int m_nPriority;
	protected ERSchedulerST m_pScheduler = null;

	public ERTask(int nPriority)
	{
		m_nPriority = nPriority;
	}

	public int GetPriority()
	{
		return m_nPriority;
	}

	/**
	 * A waiting task moves to its new place in the queue.
	 */
	public void SetPriority(int nPriority)
	{
		m_nPriority = nPriority;
		if (m_pScheduler != null)
			m_pScheduler.Reposition(this);
	}

	public void Finished()
	{
		if (m_pScheduler != null)
			m_pScheduler.TaskFinished(this);
	}

	public abstract void Run();
}

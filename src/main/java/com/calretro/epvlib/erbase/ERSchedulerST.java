package com.calretro.epvlib.erbase;

/**
 * Runs at most maxRunning tasks at a time, highest priority first.
 */
public class ERSchedulerST
{
	protected ERHeap m_TaskHeap = new ERHeap();
	protected ERArray<ERTask> m_Running = new ERArray<ERTask>();
	protected int m_nMaxRunning;

	public ERSchedulerST(int maxRunning)
	{
		m_nMaxRunning = maxRunning;
	}

	public synchronized void AddTask(ERTask task)
	{
		task.m_pScheduler = this;
		m_TaskHeap.Insert(task, task.GetPriority());
		StartNextTask();
	}

	public synchronized void DequeueTask(ERTask task)
	{
		if (!m_TaskHeap.Remove(task))
			m_Running.remove(task);
		task.m_pScheduler = null;
	}

	public synchronized void Reposition(ERTask task)
	{
		if (m_TaskHeap.Remove(task))
			m_TaskHeap.Insert(task, task.GetPriority());
	}

	/**
	 * If a run slot is free, starts the waiting task of highest priority.
	 */
	public synchronized void StartNextTask()
	{
		if (m_Running.size() >= m_nMaxRunning)
			return;
		ERTask task = (ERTask)m_TaskHeap.Pop();
		if (task == null)
			return;
		m_Running.add(task);
		task.Run();
	}

	/**
	 * Finishes the oldest running task and starts the next one.
	 */
	public synchronized void ScratchOne()
	{
		if (!m_Running.isEmpty())
			m_Running.remove(0).m_pScheduler = null;
		StartNextTask();
	}

	public synchronized void TaskFinished(ERTask task)
	{
		if (m_Running.remove(task))
			task.m_pScheduler = null;
		StartNextTask();
	}

	public synchronized void Stop()
	{
		for (ERHeap.HEAP_NODE node = m_TaskHeap.m_head; node != null; node = node.next)
			((ERTask)node.data).m_pScheduler = null;
		for (int i = 0; i < m_Running.size(); i++)
			m_Running.get(i).m_pScheduler = null;
		m_TaskHeap.Clear();
		m_Running.clear();
	}

	public synchronized boolean IsEmpty()
	{
		return m_TaskHeap.IsEmpty() && m_Running.isEmpty();
	}
}

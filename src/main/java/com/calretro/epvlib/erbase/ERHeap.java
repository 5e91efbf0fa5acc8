/*
 * Keeps a singly linked list sorted by descending priority, so Pop always takes the highest;
 * ERSchedulerST uses it as its waiting-task queue.
 */
package com.calretro.epvlib.erbase;

/**
 * Linked list kept in priority order, highest priority first; equal priorities keep their
 * insertion order.
 */
public class ERHeap
{
	public static class HEAP_NODE
	{
		public HEAP_NODE next;
		public Object data;
		public int priority;
	}

	public HEAP_NODE m_head = null;

	public void Insert(Object data, int nPriority)
	{
		HEAP_NODE node = new HEAP_NODE();
		node.data = data;
		node.priority = nPriority;
		// Only a strictly higher priority replaces the head.
		if (m_head == null || m_head.priority < nPriority)
		{
			node.next = m_head;
			m_head = node;
			return;
		}
		HEAP_NODE prev = m_head;
		// Passing every node of equal or higher priority places the new node after its equals:
		// inserting A at 5, then B at 5, pops A first.
		while (prev.next != null && prev.next.priority >= nPriority)
			prev = prev.next;
		node.next = prev.next;
		prev.next = node;
	}

	public boolean Remove(Object data)
	{
		HEAP_NODE prev = null;
		for (HEAP_NODE node = m_head; node != null; prev = node, node = node.next)
		{
			// Matches by identity, and only the first match is unlinked.
			if (node.data == data)
			{
				if (prev == null)
					m_head = node.next;
				else
					prev.next = node.next;
				return true;
			}
		}
		return false;
	}

	public Object Pop()
	{
		// An empty list pops null.
		if (m_head == null)
			return null;
		Object data = m_head.data;
		m_head = m_head.next;
		return data;
	}

	public boolean IsEmpty()
	{
		return m_head == null;
	}

	public void Clear()
	{
		m_head = null;
	}
}

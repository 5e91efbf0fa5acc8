/*
 * Checks the rules the streaming depends on without a server: the single-slot scheduler's order,
 * how priority messages change which block an ERDocServer sends next, and the purge of docs idle
 * for more than a minute. Docs are built from the study XML of the loaded database, with the pixel
 * files written beforehand.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.epvlib.erbase.ERSchedulerST;
import com.calretro.epvlib.erbase.ERTask;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestDB;
import mellevex.jsputil.StudyToolbox;

/** The rules the streaming rests on: scheduler order, priority messages, purge of stale docs. */
public class ERDocServerTest {

	@BeforeClass
	public static void load() throws Exception {
		System.setProperty("IMAGE_REPOSITORY", new File("target/epvweb-test/images").getAbsolutePath());
		TestDB.load("epvweb/study.sql");
		StudyImages.write(new File("target/epvweb-test/images"));
	}

	@Test
	public void schedulerRunsHighestPriorityFirstInArrivalOrder() {
		StringBuilder order = new StringBuilder();
		// With a capacity of one, the first task added runs at once and the rest wait in the
		// queue.
		ERSchedulerST sch = new ERSchedulerST(1);
		ERTask[] tasks = new ERTask[5];
		int[] priorities = { 5, 9, 5, 7, 1 };
		for (int i = 0; i < tasks.length; i++) {
			String name = Integer.toString(i);
			tasks[i] = new ERTask(priorities[i]) {
				@Override
				public void Run() {
					order.append(name);
				}
			};
			sch.AddTask(tasks[i]);
		}
		assertEquals("0", order.toString()); // the first one starts at once, one at a time
		tasks[4].SetPriority(8); // moves ahead of 3
		// Task 2 is removed and never runs.
		sch.DequeueTask(tasks[2]);
		while (!sch.IsEmpty())
			sch.ScratchOne();
		// After task 0, the queue holds 1 (9), 4 (raised to 8) and 3 (7), giving 0143.
		assertEquals("0143", order.toString());
		tasks[3].SetPriority(100); // done: nothing to move
		assertTrue(sch.IsEmpty());
	}

	static ERDocServer openDoc() throws Exception {
		ERDocServer doc = new ERDocServer();
		// Built in this order, ending with ReadjustImgPriorities for no viewed image, so the doc's
		// blocks are queued before any test steps it.
		assertTrue(doc.InitFromXML(StudyToolbox.getStudyDescriptionXML(null, "1.2.3.4", null, null), "dud"));
		doc.InitAllImages(null);
		doc.ReadjustImgPriorities(-1, -1, -1);
		return doc;
	}

	@Test
	public void priorityMessagesReorderTheBlocks() throws Exception {
		ERDocServer doc = openDoc();
		doc.sch.StartNextTask();
		assertEquals("", doc.OutBuffer.GetHeader()); // nothing runs unconnected
		doc.SetXHttpConnection(0);
		doc.sch.StartNextTask();
		// Headers read series,image,block; the first block is series 0 image 0 block 0.
		assertEquals("0,0,0", doc.OutBuffer.GetHeader());
		doc.PriorityMod("i1_0", '_'); // image 0 of series 1 viewed
		doc.sch.ScratchOne();
		assertEquals("1,0,0", doc.OutBuffer.GetHeader());
		doc.PriorityMod("g0|0_2", '_'); // image 2 of series 0 viewed
		doc.sch.ScratchOne();
		assertEquals("0,2,0", doc.OutBuffer.GetHeader());
		doc.PriorityMod("s0|x", '_'); // unreadable: no change
		doc.PriorityMod("o", '_');
		doc.PriorityMod(null, '_');
		doc.sch.ScratchOne();
		// With no change, the next block is the second of series 0 image 2.
		assertEquals("0,2,1", doc.OutBuffer.GetHeader());
		doc.PriorityMod("s0|1_2", ','); // wrong separator: no change
		doc.sch.ScratchOne();
		assertEquals("0,1,0", doc.OutBuffer.GetHeader());
		// The three blocks left of eight, plus one step more.
		for (int n = 0; n < 4; n++)
			doc.sch.ScratchOne();
		assertTrue(doc.OutBuffer.GetLength() < -1000);
		// Empty and truncated XML both fail.
		assertFalse(doc.InitFromXML("", "dud"));
		assertFalse(doc.InitFromXML("<study", "dud"));
	}

	@Test
	public void purgeDropsDocsIdleForAMinute() throws Exception {
		EPVWebServiceImpl.docs.clear();
		ERDocServer stale = openDoc(), fresh = openDoc();
		EPVWebServiceImpl.AddDoc(stale);
		EPVWebServiceImpl.AddDoc(fresh);
		// timeStamp.time counts milliseconds: 61 s idle is past the one-minute limit, 59 s is not.
		stale.timeStamp.time -= 61000;
		fresh.timeStamp.time -= 59000;
		EPVWebServiceImpl.PurgeOldDocs();
		assertEquals(1, EPVWebServiceImpl.docs.size());
		assertTrue(EPVWebServiceImpl.docs.contains(fresh));
		EPVWebServiceImpl.docs.clear();
	}
}

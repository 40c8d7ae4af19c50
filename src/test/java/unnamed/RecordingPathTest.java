package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

import motorola.motoid.AppHarness;

import standin.SharedRecordStoreManager;

/**
 * The recording path: the capture stand-in's bytes go through AudioRecorder into RecordStoreOutputStream and come
 * back unchanged through the joined RecordStoreInputStream, as MainMidlet.run uploads them.
 */
public class RecordingPathTest {

	@After
	public void removeMicrophone() {
		System.clearProperty("standin.capture.file");
	}

	@Test(timeout = 10000)
	public void recordedSampleReadsBackAsCaptured() throws Exception {
		byte[] sample = new byte[20000];
		new Random(7).nextBytes(sample);
		System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, sample, 0, 6);
		File file = File.createTempFile("capture", ".amr");
		file.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(sample);
		fos.close();
		System.setProperty("standin.capture.file", file.getPath());

		// RecordStore.openRecordStore asks the emulator registered in MIDletBridge, as in the running app
		new Common(null).setRecordStoreManager(new SharedRecordStoreManager(new MemoryRecordStoreManager()));

		AudioRecorder recorder = new AudioRecorder(null);
		assertEquals("audio/amr", recorder.probeContentType());

		// joined as in MainMidlet.run; the writer is closed on event 5 or 6 as in MainMidlet.onRecorderEvent
		final RecordStoreOutputStream out = new RecordStoreOutputStream("romeletrecord", 8192);
		InputStream in = new RecordStoreInputStream(out);
		final int[] end = new int[1];
		recorder.addListener(new RecorderListener() {
			public void onRecorderEvent(Object source, int type, Object info) {
				if (type == 5 || type == 6) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					synchronized (end) {
						end[0] = type;
						end.notifyAll();
					}
				}
			}
		});
		recorder.startRecording(out, 1);
		synchronized (end) {
			while (end[0] == 0) end.wait();
		}
		assertEquals(5, end[0]);

		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000];
		for (int n; (n = in.read(buffer)) > 0;) read.write(buffer, 0, n);
		in.close();
		assertArrayEquals(sample, read.toByteArray());
	}

	/** With duration 0 the recording runs until stop(), which ends it as a user stop (event 4). */
	@Test(timeout = 10000)
	public void recordingWithNoLimitRunsUntilStopped() throws Exception {
		System.setProperty("standin.capture.file", new File(AppHarness.catalogue(), "2.amr").getPath());
		new Common(null).setRecordStoreManager(new SharedRecordStoreManager(new MemoryRecordStoreManager()));
		AudioRecorder recorder = new AudioRecorder(null);
		final StringBuffer events = new StringBuffer();
		recorder.addListener(new RecorderListener() {
			public void onRecorderEvent(Object source, int type, Object info) {
				if (type != 2) events.append(type);
			}
		});
		recorder.startRecording(new RecordStoreOutputStream("romeletrecord", 8192), 0);
		Thread.sleep(2500);
		assertEquals("1", events.toString());
		recorder.stop();
		while (events.indexOf("5") < 0) Thread.sleep(50);
		assertEquals("145", events.toString());
	}

	/** A reader waiting for the next record sees the end of the stream when another thread closes it. */
	@Test(timeout = 10000)
	public void closeWhileWaitingReadsAsTheEnd() throws Exception {
		new Common(null).setRecordStoreManager(new SharedRecordStoreManager(new MemoryRecordStoreManager()));
		final RecordStoreInputStream in = new RecordStoreInputStream(new RecordStoreOutputStream("romeletrecord", 8192));
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				in.close();
			}
		}.start();
		assertEquals(-1, in.read());
	}
}

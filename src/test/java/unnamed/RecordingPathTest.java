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
}

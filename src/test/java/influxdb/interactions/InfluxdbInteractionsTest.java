/*
 * Integration tests that write points for two devices into a fresh measurement and check reads and
 * deletes by capturing what InfluxdbInteractions prints to standard output. Values are matched as
 * printed text such as ", 12.0]", and any output with an error other than null fails the test. The
 * bounded cases expect both ends of a time range to be exclusive.
 */
package influxdb.interactions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

//Runs against the InfluxDB server and database named in influxDB.properties
public class InfluxdbInteractionsTest {

	private static final long T0 = 1700000000000L;
	private static final String DEVICE = "dev'1";
	private static final String OTHER = "dev2";

	private InfluxdbInteractions interactions;
	private String measurement;

	@Before
	public void setUp() throws IOException {
		interactions = new InfluxdbInteractions();
		// Data stays on the server between runs, so each test writes to a measurement of its own.
		measurement = "temp\"" + System.nanoTime();
		// Values 11, 12 and 13 sit at T0, T0+1000 and T0+2000, and OTHER's 91 shares the T0+1000
		// timestamp, so only device filtering separates them.
		for(int i = 0; i < 3; i++) interactions.influxDBInsert(DEVICE, measurement, T0 + i * 1000, "topic", 0, 11 + i);
		interactions.influxDBInsert(OTHER, measurement, T0 + 1000, "topic", 0, 91);
	}

	private String printed(Runnable call) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try { call.run(); } finally { System.setOut(out); }
		String text = buffer.toString();
		// Fails on "error=" followed by anything but null, and the (?s) flag lets the match span
		// lines.
		assertFalse(text, text.matches("(?s).*error=(?!null).*"));
		return text;
	}

	private String get(String device, Long initDate, Long finalDate) {
		return printed(() -> interactions.influxDBGet(device, measurement, initDate, finalDate));
	}

	@Test
	public void insertedPointsComeBackForTheirDeviceOnly() {
		String result = get(DEVICE, null, null);
		assertTrue(result, result.contains(", 11.0]") && result.contains(", 12.0]") && result.contains(", 13.0]"));
		assertFalse(result, result.contains("91.0"));
	}

	@Test
	public void getWithBoundsReturnsOnlyPointsStrictlyInside() {
		// Of the points at T0, T0+1000 and T0+2000, only T0+1000 lies strictly between these
		// bounds.
		String result = get(DEVICE, T0, T0 + 2000);
		assertTrue(result, result.contains(", 12.0]"));
		assertFalse(result, result.contains("11.0") || result.contains("13.0"));
	}

	@Test
	public void deleteRemovesOnlyTheDevicePointsInTheRange() {
		printed(() -> interactions.influxDBDelete(DEVICE, measurement, T0, T0 + 2000));
		String result = get(DEVICE, null, null);
		assertTrue(result, result.contains(", 11.0]") && result.contains(", 13.0]"));
		assertFalse(result, result.contains("12.0"));
		assertTrue(get(OTHER, null, null).contains(", 91.0]"));

		printed(() -> interactions.influxDBDelete(DEVICE, measurement, null, null));
		// With both bounds null, every DEVICE point is deleted, so no value text remains.
		assertFalse(get(DEVICE, null, null).contains(".0]"));
		assertTrue(get(OTHER, null, null).contains(", 91.0]"));
	}

	@Test(expected = IOException.class)
	public void constructorThrowsWhenTheSettingsFileIsMissing() throws Exception {
		File settings = new File(getClass().getClassLoader().getResource("influxDB.properties").toURI());
		File moved = new File(settings.getPath() + ".moved");
		// Needs the resource as a plain file on disk, and finally renames it back even after the
		// expected exception.
		assertTrue(settings.renameTo(moved));
		try { new InfluxdbInteractions(); } finally { moved.renameTo(settings); }
	}
}

/*
 * Inserts four temperature points one second apart for each of two devices, reads device1, deletes
 * part of its range, then reads both devices to compare.
 */
package influxdb.interactions;

import java.io.IOException;

//Example: inserts points for two devices, gets them, deletes a range and gets again
public class InfluxdbInteractionsExample {

	public static void main(String[] args) throws IOException {
		InfluxdbInteractions interactions = new InfluxdbInteractions();
		long start = System.currentTimeMillis() - 60000;
		for(int i = 0; i < 4; i++){
			interactions.influxDBInsert("device1", "temperature", start + i * 1000, "sensors/device1", 0, 20 + i);
			interactions.influxDBInsert("device2", "temperature", start + i * 1000, "sensors/device2", 0, 30 + i);
		}
		// Passing start - 1 keeps the first point inside an exclusive lower bound, and null leaves
		// the upper end open.
		interactions.influxDBGet("device1", "temperature", start - 1, null);
		interactions.influxDBDelete("device1", "temperature", start, start + 3000);
		interactions.influxDBGet("device1", "temperature", start - 1, null);
		interactions.influxDBGet("device2", "temperature", start - 1, null);
	}
}

package it.solbevex.iotlab.iot2018.cf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.CoAP;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One start, one observation and one sensor file serve all tests, run in the order of their names.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {

	/**
	 * Must match the whole payload. For example, "FakeTemperature = 12 FakeHumidity =
	 * 45\nTemperature = 25 Humidity = 60" matches, while a fake temperature of 20 or a fake
	 * humidity of 80 does not.
	 */
	private static final String FORM = "FakeTemperature = 1?\\d FakeHumidity = [1-7]?\\d\nTemperature = \\d+ Humidity = \\d+";
	private static final CoapClient client = new CoapClient("coap://localhost/temperatureHumidity");
	private static final BlockingQueue<String> notifications = new LinkedBlockingQueue<>();
	private static File reading;
	private static File led;

	@BeforeClass
	public static void start() throws Exception {
		reading = File.createTempFile("reading", ".txt");
		led = File.createTempFile("led", ".txt");
		// Later tests expect Temperature = 25 Humidity = 60 from this line until the last test
		// changes it.
		sense("25ABC60");
		// These are set before Server.main so they are already present when the server starts. The
		// relative stub paths need the project root as the working directory.
		System.setProperty("dht.command", "python3 stubs/dht.py " + reading);
		System.setProperty("led.command", "java stubs/GPIOLedUpControl.java " + led);
		Server.main(new String[0]);
		client.observe(new CoapHandler() {
			public void onLoad(CoapResponse response) {
				notifications.add(response.getResponseText());
			}

			public void onError() {
			}
		});
	}

	private static void sense(String line) throws Exception {
		Files.write(reading.toPath(), (line + "\n").getBytes());
	}

	// Waits for the notifications of the next readings, each wait bounded, and returns the last.
	private static String afterReadings(int count) throws Exception {
		// Drops earlier notifications so that only readings after this call count. A 30-second
		// poll that returns null fails the test.
		notifications.clear();
		String payload = null;
		for (int i = 0; i < count; i++) {
			payload = notifications.poll(30, TimeUnit.SECONDS);
			assertNotNull(payload);
		}
		return payload;
	}

	@Test
	public void getAnswersContent() throws Exception {
		CoapResponse response = client.get();
		assertEquals(CoAP.ResponseCode.CONTENT, response.getCode());
		assertTrue(response.getResponseText().matches(FORM));
	}

	@Test
	public void ledIsLitWhileReading() throws Exception {
		afterReadings(2);
		// The LED stand-in writes "LED off" as it is stopped, just before the notification.
		Thread.sleep(1000);
		// The LED file grows from server start, so only its first four lines, from the first two
		// readings, are compared.
		assertEquals(Arrays.asList("LED on", "LED off", "LED on", "LED off"),
				Files.readAllLines(led.toPath()).subList(0, 4));
	}

	@Test
	public void observersGetEachReading() throws Exception {
		assertTrue(afterReadings(2).matches(FORM));
	}

	@Test
	public void readingIsServed() throws Exception {
		assertTrue(afterReadings(1).endsWith("Temperature = 25 Humidity = 60"));
	}

	@Test
	public void sensorErrorKeepsLastReading() throws Exception {
		// A reading may start before the file changes, so the second notification is checked.
		sense("ERR_CRC");
		assertTrue(afterReadings(2).endsWith("Temperature = 25 Humidity = 60"));
		// A valid line again replaces the kept values, here 30 and 55.
		sense("30ABC55");
		assertTrue(afterReadings(2).endsWith("Temperature = 30 Humidity = 55"));
	}

}

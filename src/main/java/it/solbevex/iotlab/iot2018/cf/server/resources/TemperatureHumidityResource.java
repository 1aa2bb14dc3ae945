/*
 * Serves an observable CoAP resource that reports a sensor's temperature and humidity next to
 * random values. The constructor starts a timer whose task runs an external sensor command and a
 * second command. The task parses the sensor's first output line into the static temperature and
 * humidity fields, draws new random values, then calls changed() so observers get a fresh GET
 * response. The timer thread writes these volatile fields while the CoAP handler reads them, and
 * the static ones are shared by every instance.
 */
package it.solbevex.iotlab.iot2018.cf.server.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.server.resources.CoapExchange;

public class TemperatureHumidityResource extends CoapResource {

	private static String line;
	private static String[] data;
	static volatile int humidity = 0;
	static volatile int temperature = 0;

	private class UpdateTask extends TimerTask {

		private CoapResource mCoapRes;

		public UpdateTask(CoapResource coapRes) {
			mCoapRes = coapRes;
		}

		@Override
		public void run() {

			Runtime rt = Runtime.getRuntime();
			Process p = null;
			Process c = null;
			try {
				// Both commands can be replaced through system properties. The sensor output is
				// read only after the sleep below.
				p = rt.exec(System.getProperty("dht.command", "python /home/pi/Desktop/Raspberry-DHT11-py/dht.py"));
				c = rt.exec(System.getProperty("led.command", "sudo java -classpath .:/opt/pi4j/lib'*' GPIOLedUpControl"));

				// The second process runs for ten seconds before it is destroyed. Timer runs its
				// tasks one after another on a single thread, so each cycle takes longer than the
				// five-second period.
				Thread.sleep(10000);
				c.destroy();

			} catch (IOException e) {

				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The sensor script did not start: skip this reading, the next run tries again.
			if (p == null) {
				return;
			}
			BufferedReader bri = new BufferedReader(new InputStreamReader(p.getInputStream()));
			try {

				String s;
				// Only the first output line is parsed. For example, "23ABC41" splits into
				// ["23","41"], which gives temperature 23 and humidity 41.
				s = bri.readLine();
				line = s;
				if (line != null) {

					if (line.contains("ERR_CRC") || line.contains("ERR_RANGE")) {
						System.out.println("Data Error");
					} else {
						// The sensor script prints "<temperature>ABC<humidity>"
						data = line.split("ABC");
						System.out.println(data[0]);
						temperature = (int) Integer.parseInt(data[0]);
						humidity = (int) Integer.parseInt(data[1]);

					}
				}

			} catch (NumberFormatException | IOException e1) {

				// A non-numeric part keeps the old values. Temperature may still change if only
				// the humidity part fails, since the two are assigned in turn.
				e1.printStackTrace();
			}

			try {

				bri.close();
			} catch (IOException e1) {

				e1.printStackTrace();
			}

			try {

				p.waitFor();
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			System.out.println("Temperature is : " + temperature + " 'C " + "Humidity is :" + humidity + " %RH");

			System.out.println("Done.");

			// The random values are drawn again each cycle, whether or not the reading worked.
			// Temperature falls in 0 to 19 and humidity in 0 to 79.
			FakeTemperature = new Random().nextInt(20);
			FakeHumidity = new Random().nextInt(80);
			// Observers are notified and receive a new response built by handleGET.
			mCoapRes.changed();

		}
	}

	public TemperatureHumidityResource(String name) {
		super(name);
		// Observation must be on before the task first calls changed(). That call comes at once,
		// because the start delay is zero.
		setObservable(true);

		// create a new timer
		Timer timer = new Timer();
		// Update immediately, then every 5 seconds
		timer.schedule(new UpdateTask(this), 0, 5000);

	}

	private volatile int FakeTemperature = 0;
	private volatile int FakeHumidity = 0;

	// Respond with the fake and the last read temperature and humidity values
	@Override
	public void handleGET(CoapExchange exchange) {

		exchange.respond(CoAP.ResponseCode.CONTENT,
				"FakeTemperature = " + FakeTemperature + " " + "FakeHumidity = " + FakeHumidity + "\n"
						+ "Temperature = " + temperature + " " + "Humidity = " + humidity, MediaTypeRegistry.TEXT_PLAIN);
	}

}

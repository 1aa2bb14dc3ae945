/*
 * Starts a Californium CoAP server with one resource named temperatureHumidity, then main returns
 * and leaves the server running.
 */
package it.solbevex.iotlab.iot2018.cf.server;

import org.eclipse.californium.core.CoapServer;

import it.solbevex.iotlab.iot2018.cf.server.resources.TemperatureHumidityResource;

public class Server {

	public static void main(String[] args) {
		CoapServer server = new CoapServer();
		server.add(new TemperatureHumidityResource("temperatureHumidity"));
		server.start();
	}

}

// Stand-in for the Pi's pi4j LED program: appends "LED on" to the file named as its argument when it
// starts and "LED off" when it ends, that is when it is stopped or its server is gone.
import java.io.FileWriter;
import java.io.IOException;

public class GPIOLedUpControl {

	public static void main(String[] args) throws IOException {
		append(args[0], "LED on");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> append(args[0], "LED off")));
		System.in.read();
	}

	static void append(String file, String line) {
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(line + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

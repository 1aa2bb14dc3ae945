# Stand-in for the Pi's DHT11 sensor script: prints the first line of the file named as its argument.
import sys

print(open(sys.argv[1]).readline().strip())

/*
 * Stand-in for the serial port finder of an outside library that no registry here serves: lists
 * the device files of the serial drivers named in /proc/tty/drivers.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> devices = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // name, device root, major, minor range, type
                String[] fields = line.trim().split(" +");
                if (fields.length < 5 || !fields[fields.length - 1].equals("serial"))
                    continue;
                String root = fields[fields.length - 4];
                File[] files = new File(root).getParentFile().listFiles();
                if (files == null)
                    continue;
                for (File file : files) {
                    if (file.getAbsolutePath().startsWith(root))
                        devices.add(file.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return devices.toArray(new String[0]);
    }
}

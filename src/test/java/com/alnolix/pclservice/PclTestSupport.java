/*
 * Gives tests both the app's side and Android's side of running PclService under Robolectric. A
 * test activates a companion and binds through bind(). Where it needs the link, it calls
 * startRequestedBluetoothService to create the service PclService asked for. Every controller made
 * here is kept in services and destroyed after the test, newest first. paper(), journalSize() and
 * journalAfter() read the files named by the PCL_PAPER and PCL_TERMINAL_LOG environment variables,
 * so the tests need those set.
 */
package com.alnolix.pclservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.alnolix.pclutilities.PclUtilities;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the tests share: the app's part (activating a companion, binding the service) and what
 * Android does for it (starting the BluetoothService that PclService asked for).
 */
public abstract class PclTestSupport {

    static final String FILE_NAME = "companion.txt";
    /** Bonded Bluetooth terminal with a known address prefix. */
    static final String BT_ADDRESS = "54:7F:54:12:34:56";

    /**
     * Every service controller created through this class, in creation order, so destroyServices
     * can tear them down.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String packageName() {
        return app().getPackageName();
    }

    static PclUtilities pclUtilities() {
        // A fresh instance on each call, always built on the app's package and FILE_NAME.
        return new PclUtilities(app(), packageName(), FILE_NAME);
    }

    /** A bonded Bluetooth device with that address and name, the adapter on. */
    static BluetoothDevice bondedDevice(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Copies the current bonded set before adding, so devices bonded earlier in the test stay
        // bonded.
        java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    static void activateBluetoothCompanion() {
        bondedDevice(BT_ADDRESS, "Terminal");
        // Anything but 0 means the companion was not activated, and the test stops here instead of
        // failing later on a missing link.
        if (pclUtilities().ActivateCompanion(BT_ADDRESS) != 0)
            throw new AssertionError("companion not activated");
    }

    static Intent startIntent() {
        return new Intent(app(), PclService.class)
                .putExtra("PACKAGE_NAME", packageName())
                .putExtra("FILE_NAME", FILE_NAME)
                .putExtra("LOGGER_HOME_DIR", app().getFilesDir().getAbsolutePath());
    }

    /** Binds PclService as an app does: Android creates it, then hands the app its binder. */
    PclService bind(Intent intent) {
        ServiceController<PclService> controller = Robolectric.buildService(PclService.class, intent).create();
        services.add(controller);
        // onBind returns a PclBinder, whose getService gives the PclService the test then calls
        // directly.
        return ((PclBinder) controller.get().onBind(intent)).getService();
    }

    PclService bind() {
        return bind(startIntent());
    }

    /** Starts the BluetoothService that PclService asked Android to start, as Android would. */
    BluetoothService startRequestedBluetoothService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Skips intents started for other services; each getNextStartedService call consumes one
        // intent from Robolectric's list.
        while (intent != null && !BluetoothService.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(app()).getNextStartedService();
        if (intent == null)
            throw new AssertionError("BluetoothService was not started");
        // Creates the service and then delivers a start with flags 0 and start id 1, as Android
        // would after the start request.
        ServiceController<BluetoothService> controller = Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /** Runs the main looper until the thread ends, for calls that wait for the service's handler. */
    static void pumpUntilDone(Thread thread) throws InterruptedException {
        while (thread.isAlive()) {
            // Runs pending main-looper messages between 10 ms joins; without this, a thread
            // waiting for the service's handler would never finish.
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
    }

    /** What reached the terminal's printer (the stand-in's paper). */
    static byte[] paper() throws Exception {
        File file = new File(System.getenv("PCL_PAPER"));
        // A missing paper file means nothing has been printed yet, and is read as zero bytes.
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    /** Where the stand-in terminal's journal ends now. */
    static long journalSize() {
        return new File(System.getenv("PCL_TERMINAL_LOG")).length();
    }

    /** The stand-in terminal's journal from that offset on. */
    static String journalAfter(long offset) {
        try (RandomAccessFile file = new RandomAccessFile(System.getenv("PCL_TERMINAL_LOG"), "r")) {
            // Reads from the offset to the end of the journal, so an offset taken with
            // journalSize() yields just what was written since then.
            byte[] bytes = new byte[(int) (file.length() - offset)];
            file.seek(offset);
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void destroyServices() {
        // Destroys in reverse creation order, so a BluetoothService started after its PclService
        // goes first; clearing lets the next test start with an empty list.
        Collections.reverse(services);
        for (ServiceController<?> controller : services)
            controller.destroy();
        services.clear();
    }
}

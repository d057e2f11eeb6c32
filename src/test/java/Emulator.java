import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs test scenarios inside MicroEmulator's headless emulator, in the class loader that it gives
 * the MIDlet (the one that finds jar resources as a phone does).
 */
final class Emulator {
    private static ClassLoader loader;

    private Emulator() {
    }

    /** Starts the emulator on a MIDlet class once per test JVM; returns its class loader. */
    private static synchronized ClassLoader loader(String midletClass) {
        // Built once per JVM. Later calls return this loader whatever midletClass they pass.
        if (loader == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return component;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public java.io.InputStream getResourceAsStream(String name) {
                    // Resources come through the running MIDlet's class, so they resolve from its
                    // jar as on a phone.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                /** Records the URL for the scenario to read (system properties cross class loaders). */
                public boolean platformRequest(String url) {
                    System.setProperty("test.platformRequest", url);
                    // Reports the request as not handled; the scenario reads the URL from the
                    // property.
                    return false;
                }
            };
            Common common = new Common(context);
            List<String> params = new ArrayList<String>();
            // Record stores are kept in memory, so nothing is written to disk.
            params.add("--rms");
            params.add("memory");
            params.add(midletClass);
            params.add("--propertiesjad");
            params.add("game.jad");
            common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            common.initMIDlet(true);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // handed to the scenarios through the system properties, which every class loader shares
            System.getProperties().put("test.midlet", midlet);
            loader = midlet.getClass().getClassLoader();
        }
        return loader;
    }

    /** Runs static method name of class scenarios inside the emulator, rethrowing its failure. */
    static void run(String scenarios, String name) throws Throwable {
        // Idle starts nothing, so the scenario builds the game itself.
        run("Idle", scenarios, name);
    }

    /** As run, in an emulator that has started midletClass as the phone starts it. */
    static void run(String midletClass, String scenarios, String name) throws Throwable {
        try {
            // Loading through the emulator's loader makes the scenario see the same game classes
            // as the MIDlet.
            Class.forName(scenarios, true, loader(midletClass)).getMethod(name).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so JUnit reports the scenario's own assertion or
            // exception.
            throw e.getCause();
        }
    }
}

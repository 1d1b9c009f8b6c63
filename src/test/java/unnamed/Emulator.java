/*
 * Builds a MicroEmulator device with no window and gives each start an empty in-memory record
 * store, so every test begins with no saved data. The first call creates the emulator context, the
 * shared Common instance and a J2SEDevice registered with DeviceFactory. Later calls only replace
 * the record store manager.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator's default device without a window, and an empty in-memory record store. */
final class Emulator {
	/**
	 * Null until the first start; every later call reuses the same instance.
	 */
	private static Common emulator;

	private Emulator() {
	}

	/** Starts the device once per JVM; every call gives a fresh, empty record store. */
	static synchronized void start() {
		// The method is synchronized, so callers racing here still build the device only once.
		if (emulator == null) {
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent displayComponent = new NoUiDisplayComponent();
				private final InputMethod inputMethod = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod() {
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fontManager;
				}

				public InputStream getResourceAsStream(String name) {
					// Resource names resolve through this class's loader, which is the test
					// classpath.
					return Emulator.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			emulator = new Common(context);
			J2SEDevice device = new J2SEDevice();
			device.init(context);
			DeviceFactory.setDevice(device);
		}
		// This runs on every call, not just the first, so records saved by one test are gone in
		// the next.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
	}
}

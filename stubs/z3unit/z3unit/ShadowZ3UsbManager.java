/*
 * Makes UsbManager.openAccessory, while a Z3Unit is plugged in, connect a temporary UNIX-domain
 * socket pair: the unit gets one end, and the app gets the other's descriptor. Otherwise it
 * returns Robolectric's result.
 */
package z3unit;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The USB link to the Z3 unit stand-in: Robolectric's UsbManager, except that openAccessory, while
 * a unit is plugged in, hands the app one end of a local (UNIX-domain) socket with the unit on the
 * other end. Registered for every test class in robolectric.properties; with no unit plugged in it
 * is Robolectric's own.
 */
@Implements(UsbManager.class)
public class ShadowZ3UsbManager extends ShadowUsbManager {
	private static volatile Z3Unit sUnit;

	/** The app's ends: kept so that their descriptors, which the app closes, are never collected and closed again */
	private static final List<SocketChannel> sAppEnds = new ArrayList<SocketChannel>();

	/**
	 * Plugs the unit in behind the accessory (null: unplugged)
	 */
	public static void plug(Z3Unit unit) {
		sUnit = unit;
	}

	@Implementation
	@Override
	protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		Z3Unit unit = sUnit;
		if (null == unit) {
			return super.openAccessory(accessory);
		}
		try {
			Path path = Files.createTempDirectory("z3unit").resolve("link");
			UnixDomainSocketAddress address = UnixDomainSocketAddress.of(path);
			SocketChannel appEnd;
			SocketChannel unitEnd;
			try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
				server.bind(address);
				appEnd = SocketChannel.open(address);
				unitEnd = server.accept();
			} finally {
				Files.deleteIfExists(path);
				Files.deleteIfExists(path.getParent());
			}
			Field field = appEnd.getClass().getDeclaredField("fd");
			field.setAccessible(true);
			synchronized (sAppEnds) {
				sAppEnds.add(appEnd);
			}
			unit.connect(unitEnd);
			return new ParcelFileDescriptor((FileDescriptor) field.get(appEnd));
		} catch (IOException | ReflectiveOperationException e) {
			return null;
		}
	}
}

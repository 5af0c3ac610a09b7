package com.zalvotra.modealcards.util;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * A remote device over Bluetooth: the test holds the other end of one of the app's RFCOMM sockets
 * (Robolectric's socket shadow). The device's Link writes frames to the socket, and a reader thread
 * hands every frame the app writes to RemoteDevice.receive. A frame is writeUTF(destination),
 * writeInt(length), then the UTF-8 bytes.
 */
public class BluetoothRemote {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public final RemoteDevice device;
    public final BluetoothSocket socket;
    private final DataOutputStream out;
    private volatile boolean closed;
    private volatile Predicate<String> withhold;
    /** The frames withheld from the device, in arrival order. */
    public final List<String> withheld = new CopyOnWriteArrayList<>();

    private BluetoothRemote(String address, String name, String appAddress, BluetoothSocket socket) {
        this.socket = socket;
        device = new RemoteDevice(name);
        device.address = address;
        device.appAddress = appAddress;
        out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        device.link = (text, to) -> write(to, text);
        read(shadowOf(socket).getOutputStreamSink());
    }

    /**
     * A device the app, as host, is about to connect to: the socket its connection will use is made
     * here (the shadow hands one socket to every device until it is cleared).
     */
    public static BluetoothRemote invited(String address, String name) throws IOException {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        return new BluetoothRemote(address, name, BluetoothAdapter.getDefaultAdapter().getAddress(), socket);
    }

    /** A host device connecting to the app, which listens on the given server socket. */
    public static BluetoothRemote connecting(BluetoothServerSocket server, String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothSocket socket = shadowOf(server).deviceConnected(device);
        return new BluetoothRemote(address, name, BluetoothAdapter.getDefaultAdapter().getAddress(), socket);
    }

    /** Sends one raw frame (not wrapped as a sequence) to the given destination. */
    public void write(String to, String text) {
        byte[] bytes = text.getBytes(UTF8);
        synchronized (out) {
            if (closed) {
                return;
            }
            try {
                out.writeUTF(to);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The next frame from the app that matches is lost on its way: the device never sees it, so it
     * does not acknowledge it.
     */
    public void withholdNext(Predicate<String> frame) {
        withhold = frame;
    }

    /** The device goes out of range: the app's end of the socket reads the end of the stream. */
    public void close() throws IOException {
        synchronized (out) {
            closed = true;
            out.close();
        }
    }

    /**
     * Reads the frames the app writes on a thread of its own, so the app never waits on the pipe.
     * A Robolectric pipe fails a read while empty once the thread that last wrote has ended (the
     * app also writes from timer threads), so an empty read is retried.
     */
    private void read(final InputStream sink) {
        final InputStream patient = new InputStream() {
            public int read() throws IOException {
                while (true) {
                    try {
                        return sink.read();
                    } catch (IOException e) {
                        if (closed) {
                            throw e;
                        }
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException ie) {
                            throw e;
                        }
                    }
                }
            }
        };
        Thread reader = new Thread(() -> {
            DataInputStream in = new DataInputStream(patient);
            try {
                while (!closed) {
                    in.readUTF();
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    String text = new String(bytes, UTF8);
                    Predicate<String> lost = withhold;
                    if (lost != null && lost.test(text)) {
                        withhold = null;
                        withheld.add(text);
                    } else if (!closed) {
                        device.receive(text);
                    }
                }
            } catch (IOException e) {
                // the device is gone
            }
        }, "BluetoothRemote-" + device.address);
        reader.setDaemon(true);
        reader.start();
    }
}

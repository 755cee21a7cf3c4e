/*
 * Stand-in for the serial port library's SerialPort: there is no MCU on a serial device here.
 * What is written is kept in a ByteArrayOutputStream; a read waits until the port is closed or its
 * thread interrupted, then fails.
 */
package android.serialport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class SerialPort {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Object lock = new Object();
    private boolean closed;

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            synchronized (lock) {
                while (!closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
            }
            throw new IOException("closed");
        }
    };

    /**
     * No su is needed to open this port.
     */
    public static void setSuPath(String path) {
    }

    /**
     * Opens nothing and never throws; the library opens the device and throws on failure.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }
}

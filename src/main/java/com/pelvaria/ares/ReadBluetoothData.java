/*
 * Reads a Bluetooth socket's input stream on its own thread and passes each chunk to a callback.
 * run loops on blocking reads into a 1024-byte buffer. It stops when cancel clears the volatile
 * flag, when the stream ends, or when an IOException is thrown.
 */
package com.pelvaria.ares;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class ReadBluetoothData extends Thread {
    
    private final BluetoothSocket socket;
    /**
     * volatile so the loop sees a cancel made from another thread; the flag is checked only
     * between reads, so a read that is blocked is not interrupted.
     */
    private volatile boolean shallRun;
    private final ReceiveCallback callback;

    public ReadBluetoothData(BluetoothSocket socket, ReceiveCallback callback) {
        this.socket = socket;
        this.callback = callback;
    }

    public void run() {
    	if (socket == null) {
    		return;
    	}
        // run sets the flag to true itself, so calling cancel before the thread starts has no
        // effect.
        shallRun = true;
        InputStream stream;
        try {
            stream = socket.getInputStream();
        }
        catch (IOException eStream) {
            return;
        }
        
        byte[] buffer = new byte[1024];
        int numBytes; // number of bytes
        
        while (shallRun) {
            try {
                // block: read from inputstream
                numBytes = stream.read(buffer);
                if (numBytes < 0) {
                    break;
                }

                if (numBytes > 0 && callback != null) {
                    // Only the filled bytes are copied, so a 300-byte read passes a 300-element
                    // array and the shared buffer can be reused on the next read.
                    callback.receiveData(Arrays.copyOf(buffer, numBytes));
                }
            }
            catch (IOException e) {
                break;
            }
        }
    }

    public void cancel() {
        shallRun = false;
    }
    
    
    public interface ReceiveCallback {
    	void receiveData(byte[] data);
    }
    
}

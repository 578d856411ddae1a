/*
 * Checks the reassembly of bootstrap info frames. Each frame is a marker byte, a zero-based index
 * and a total count, then a chunk. InfoFrames returns the string only after the last fragment,
 * decoding the joined bytes as UTF-8. A skipped index, a changed count or a zero count throws
 * IllegalArgumentException.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DoorBootstrapBleReceiverFramesTest {
    /**
     * Index and count are cast to one byte each.
     */
    private static byte[] frame(int index, int count, byte... chunk) {
        byte[] frame = new byte[3 + chunk.length];
        frame[0] = (byte) 0xF4;
        frame[1] = (byte) index;
        frame[2] = (byte) count;
        System.arraycopy(chunk, 0, frame, 3, chunk.length);
        return frame;
    }

    @Test
    public void joinsFragmentsInOrderAndRejectsGapsAndCountChanges() {
        // "{é}" in UTF-8 is 7B C3 A9 7D; the split falls inside the two-byte character.
        DoorBootstrapBleReceiver.InfoFrames frames = new DoorBootstrapBleReceiver.InfoFrames();
        // A null return means more fragments are awaited.
        assertNull(frames.add(frame(0, 2, (byte) 0x7B, (byte) 0xC3)));
        assertEquals("{\u00e9}", frames.add(frame(1, 2, (byte) 0xA9, (byte) 0x7D)));

        DoorBootstrapBleReceiver.InfoFrames gap = new DoorBootstrapBleReceiver.InfoFrames();
        gap.add(frame(0, 3, (byte) 0x7B));
        // Index 2 after index 0 skips index 1.
        assertThrows(IllegalArgumentException.class, () -> gap.add(frame(2, 3, (byte) 0x7D)));

        DoorBootstrapBleReceiver.InfoFrames recount = new DoorBootstrapBleReceiver.InfoFrames();
        recount.add(frame(0, 3, (byte) 0x7B));
        // The count changes from 3 to 2 mid-stream.
        assertThrows(IllegalArgumentException.class, () -> recount.add(frame(1, 2, (byte) 0x7D)));
        assertThrows(IllegalArgumentException.class,
                () -> new DoorBootstrapBleReceiver.InfoFrames().add(frame(0, 0)));
    }
}

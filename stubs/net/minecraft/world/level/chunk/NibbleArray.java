// Stand-in for Minecraft 1.19's NibbleArray: 4096 light levels of a 16x16x16 section, two to a
// byte, low half first.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

public class NibbleArray {
    private final byte[] data;

    public NibbleArray(byte[] data) {
        this.data = data;
    }

    /** A section with every level at the value. */
    public NibbleArray(int value) {
        data = new byte[2048];
        Arrays.fill(data, (byte) (value << 4 | value));
    }

    public int a(int x, int y, int z) {
        int index = y << 8 | z << 4 | x;
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void a(int x, int y, int z, int value) {
        int index = y << 8 | z << 4 | x;
        int shift = (index & 1) << 2;
        data[index >> 1] = (byte) (data[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public byte[] asBytes() {
        return data;
    }
}

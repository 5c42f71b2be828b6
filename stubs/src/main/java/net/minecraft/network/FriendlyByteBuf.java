// Stand-in of the game for running the mod here: typed reads and writes over a netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) { this.buf = buf; }

    public void writeBoolean(boolean b) { buf.writeBoolean(b); }

    public boolean readBoolean() { return buf.readBoolean(); }

    public void writeByte(int b) { buf.writeByte(b); }

    public byte readByte() { return buf.readByte(); }

    public void writeInt(int i) { buf.writeInt(i); }

    public int readInt() { return buf.readInt(); }

    public void writeLong(long l) { buf.writeLong(l); }

    public long readLong() { return buf.readLong(); }

    /** Seven bits a byte, low bits first, the top bit telling that more follow. */
    public void writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            buf.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte(v);
    }

    public int readVarInt() {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public void writeUUID(UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() { return new UUID(buf.readLong(), buf.readLong()); }

    public void writeUtf(String s) { writeUtf(s, Short.MAX_VALUE); }

    /** UTF-8 bytes after their count; a string longer than maxLength chars is refused. */
    public void writeUtf(String s, int maxLength) {
        // Throws IllegalArgumentException and never checks the UTF-8 byte count; the game throws
        // EncoderException and also refuses more than maxLength * 3 bytes.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (" + s.length() + " > " + maxLength + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b.length);
        buf.writeBytes(b);
    }

    public String readUtf() { return readUtf(Short.MAX_VALUE); }

    public String readUtf(int maxLength) {
        int n = readVarInt();
        // These failures throw IllegalArgumentException, where the game throws DecoderException.
        if (n < 0 || n > maxLength * 3) throw new IllegalArgumentException("String too big: " + n + " bytes");
        String s = buf.readCharSequence(n, StandardCharsets.UTF_8).toString();
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    /**
     * Twelve bytes as three ints; the game packs the position into one long with BlockPos.asLong.
     */
    public void writeBlockPos(BlockPos p) {
        buf.writeInt(p.getX());
        buf.writeInt(p.getY());
        buf.writeInt(p.getZ());
    }

    public BlockPos readBlockPos() { return new BlockPos(buf.readInt(), buf.readInt(), buf.readInt()); }

    public void writeEnum(Enum<?> e) { writeVarInt(e.ordinal()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
}

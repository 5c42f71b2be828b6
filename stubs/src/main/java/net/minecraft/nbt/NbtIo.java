// Stand-in of the game for running the mod here.
package net.minecraft.nbt;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The game's binary NBT: a named root compound, optionally gzip-compressed. */
public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(InputStream in, NbtAccounter acc) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), acc);
    }
    public static CompoundTag readCompressed(Path p, NbtAccounter acc) throws IOException {
        try (InputStream in = Files.newInputStream(p)) { return readCompressed(in, acc); }
    }
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, d); d.close();
    }
    public static void writeCompressed(CompoundTag tag, Path p) throws IOException {
        try (OutputStream out = Files.newOutputStream(p)) { writeCompressed(tag, out); }
    }
    public static CompoundTag read(DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }
    public static CompoundTag read(DataInput in, NbtAccounter acc) throws IOException {
        byte type = in.readByte();
        // An end tag at the root gives an empty compound here; the game reads it as an end tag and
        // so throws "Root tag must be a named compound tag".
        if (type == Tag.TAG_END) return new CompoundTag();
        in.readUTF();
        if (readPayload(in, type, acc) instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND); out.writeUTF(""); tag.write(out);
    }

    private static Tag readPayload(DataInput in, byte type, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: acc.account(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.account(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.account(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.account(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.account(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.account(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: { int n = in.readInt(); acc.account(24 + n); byte[] b = new byte[n]; in.readFully(b); return new ByteArrayTag(b); }
            case Tag.TAG_STRING: { String s = in.readUTF(); acc.account(36 + 2L * s.length()); return StringTag.valueOf(s); }
            case Tag.TAG_LIST: {
                acc.push();
                byte et = in.readByte(); int n = in.readInt(); acc.account(37 + 4L * n);
                if (et == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readPayload(in, et, acc));
                acc.pop(); return l;
            }
            case Tag.TAG_COMPOUND: {
                acc.push(); acc.account(48);
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) { String k = in.readUTF(); acc.account(28 + 2L * k.length()); c.put(k, readPayload(in, t, acc)); }
                acc.pop(); return c;
            }
            case Tag.TAG_INT_ARRAY: { int n = in.readInt(); acc.account(24 + 4L * n); int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { int n = in.readInt(); acc.account(24 + 8L * n); long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}

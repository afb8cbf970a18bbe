/*
 * Models one RTCP source description (SDES) packet that carries a single chunk: an SSRC plus up to
 * eight optional text items. Instances come either from the Builder, which collects values and
 * copies them in build(), or from Builder.fromByteBuf, which parses a received packet without
 * moving the caller's reader index. encode() serializes through encodeValues() and writeItem(),
 * which emit the SSRC and then each present item in type order. It then frames that payload with
 * the 4-byte RTCP header and pads it to a 32-bit boundary.
 */
package com.meldavik.camera.driver.rtsp;

import com.google.common.base.Charsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Optional;

public class SourceDescription {

    /**
     * Item type codes as carried in the first octet of each SDES item; END (0) marks the end of a
     * chunk's item list.
     */
    public enum Type {
        END((byte) 0),
        CNAME((byte) 1),
        NAME((byte) 2),
        EMAIL((byte) 3),
        PHONE((byte) 4),
        LOC((byte) 5),
        TOOL((byte) 6),
        NOTE((byte) 7),
        PRIV((byte) 8);

        private byte value;

        Type(byte value) {
            this.value = value;
        }

        public byte asByte() {
            return value;
        }

        /**
         * Any byte outside 0 to 8 maps to END, so the parser in fromByteBuf stops at an unknown
         * item type instead of reading its length.
         */
        public static Type fromByte(byte value) {
            switch (value) {
                case 0:
                    return END;
                case 1:
                    return CNAME;
                case 2:
                    return NAME;
                case 3:
                    return EMAIL;
                case 4:
                    return PHONE;
                case 5:
                    return LOC;
                case 6:
                    return TOOL;
                case 7:
                    return NOTE;
                case 8:
                    return PRIV;
                default:
                    return END;
            }
        }
    }

    private static final byte RTCP_TYPE = (byte) 202;                                   // SDES
    /**
     * Size of the RTCP header and the alignment unit for padding; WORD_BYTE_SIZE is the unit used
     * by the header's length field.
     */
    private static final int FIX_BLOCK_SIZE = 4;
    private static final int WORD_BYTE_SIZE = 4;

    private long ssrc;
    /**
     * Each item stays empty unless the builder or parser sets it, and empty items are left out
     * when encoding.
     */
    private Optional<String> cname = Optional.empty();
    private Optional<String> name = Optional.empty();
    private Optional<String> email = Optional.empty();
    private Optional<String> phone = Optional.empty();
    private Optional<String> loc = Optional.empty();
    private Optional<String> tool = Optional.empty();
    private Optional<String> note = Optional.empty();
    private Optional<String> priv = Optional.empty();

    private SourceDescription() {}

    public long getSSRC() {
        return ssrc;
    }

    public Optional<String> getCname() {
        return cname;
    }

    public Optional<String> getName() {
        return name;
    }

    public Optional<String> getEmail() {
        return email;
    }

    public Optional<String> getPhone() {
        return phone;
    }

    public Optional<String> getLoc() {
        return loc;
    }

    public Optional<String> getTool() {
        return tool;
    }

    public Optional<String> getNote() {
        return note;
    }

    public Optional<String> getPriv() {
        return priv;
    }

    /**
     * Example: an SSRC plus CNAME "cam" gives a 9-byte payload (4 + 1 + 1 + 3); padding is 4 - (10
     * % 4) = 2, plus 1 for the terminator, so 3, and the packet is 16 bytes with a length field of
     * 3.
     */
    public byte[] encode() {
        ByteBuf payload = encodeValues();

        int size = payload.readableBytes();
        // Reserves room for one terminating null octet and rounds the rest up to a multiple of 4.
        int padding = FIX_BLOCK_SIZE - ((size + 1) % FIX_BLOCK_SIZE);
        // A size plus terminating null octet that is already a multiple of 4 would otherwise get
        // a whole extra block of 4 padding bytes.
        if (padding == FIX_BLOCK_SIZE){
            padding = 0;
        }
        // The first padding byte is the null octet that terminates the item list.
        padding += 1;

        // Header plus payload plus padding, which is always a multiple of 4.
        int length = FIX_BLOCK_SIZE + size + padding;
        ByteBuf buffer = Unpooled.buffer(length);

        // 0x80 sets the version bits to 2 with the padding flag clear; the low 5 bits are the
        // chunk count, fixed at 1 because only one SSRC chunk is written.
        byte header = (byte) 0x80;                                            // version field
        header |= 0x01;                                                       // item-count field
        buffer.writeByte(header);

        buffer.writeByte(RTCP_TYPE);
        // The RTCP length counts 32-bit words minus one; since the 4-byte header is excluded,
        // (size + padding) / 4 gives that value, 3 in the example above.
        buffer.writeShort((size + padding) / WORD_BYTE_SIZE);                 // length in words
        // Only the payload is copied; the padding bytes after it are not written, and array()
        // returns the backing array allocated with capacity length, which covers them.
        buffer.writeBytes(payload, size);

        return buffer.array();
    }

    private ByteBuf encodeValues() {
        ByteBuf buffer = Unpooled.buffer();
        // The cast keeps the low 32 bits of the SSRC, matching the unsigned 32-bit read in
        // fromByteBuf.
        buffer.writeInt((int) ssrc);
        writeItem(buffer, cname, Type.CNAME);
        writeItem(buffer, name, Type.NAME);
        writeItem(buffer, email, Type.EMAIL);
        writeItem(buffer, phone, Type.PHONE);
        writeItem(buffer, loc, Type.LOC);
        writeItem(buffer, tool, Type.TOOL);
        writeItem(buffer, note, Type.NOTE);
        writeItem(buffer, priv, Type.PRIV);

        return buffer;
    }

    /**
     * Each present item is written as a type octet, a length octet, then its UTF-8 bytes; the
     * length is the encoded byte count, not the character count, and is cast to a single octet.
     */
    private void writeItem(ByteBuf buffer, Optional<String> item, Type type) {
        if (item.isPresent()) {
            buffer.writeByte(type.asByte());
            byte[] bytes = item.get().getBytes(Charsets.UTF_8);
            buffer.writeByte((byte) bytes.length);
            buffer.writeBytes(bytes);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable and reusable: clear() resets every field to its default, and build() can be called
     * repeatedly to produce separate instances that share the same Optional values.
     */
    public static class Builder {
        private long ssrc;
        private Optional<String> cname;
        private Optional<String> name;
        private Optional<String> email;
        private Optional<String> phone;
        private Optional<String> loc;
        private Optional<String> tool;
        private Optional<String> note;
        private Optional<String> priv;

        public Builder() {
            clear();
        }

        public Builder clear() {
            ssrc = 0;
            cname = Optional.empty();
            name = Optional.empty();
            email = Optional.empty();
            phone = Optional.empty();
            loc = Optional.empty();
            tool = Optional.empty();
            note = Optional.empty();
            priv = Optional.empty();
            return this;
        }

        public Builder withSSRC(long ssrc) {
            this.ssrc = ssrc;
            return this;
        }

        public Builder withCname(String cname) {
            // ofNullable lets a null argument reset the item to empty, so it is left out of the
            // encoded packet.
            this.cname = Optional.ofNullable(cname);
            return this;
        }

        public Builder withName(String name) {
            this.name = Optional.ofNullable(name);
            return this;
        }

        public Builder withEmail(String email) {
            this.email = Optional.ofNullable(email);
            return this;
        }

        public Builder withPhone(String phone) {
            this.phone = Optional.ofNullable(phone);
            return this;
        }

        public Builder withLocation(String loc) {
            this.loc = Optional.ofNullable(loc);
            return this;
        }

        public Builder withTool(String tool) {
            this.tool = Optional.ofNullable(tool);
            return this;
        }

        public Builder withNote(String note) {
            this.note = Optional.ofNullable(note);
            return this;
        }

        public Builder withPrivate(String priv) {
            this.priv = Optional.ofNullable(priv);
            return this;
        }

        public SourceDescription build() {
            SourceDescription sdes = new SourceDescription();
            sdes.ssrc = this.ssrc;
            sdes.cname = cname;
            sdes.name = name;
            sdes.email = email;
            sdes.phone = phone;
            sdes.loc = loc;
            sdes.tool = tool;
            sdes.note = note;
            sdes.priv = priv;

            return sdes;
        }

        /**
         * Ignores the builder's own fields and parses a packet starting at the buffer's reader
         * index, expecting the 4-byte header followed by one chunk.
         */
        public SourceDescription fromByteBuf(ByteBuf buffer) {
            // The mark is restored at the end, so the caller sees the buffer unchanged and can
            // decode it again.
            buffer.markReaderIndex();
            buffer.skipBytes(FIX_BLOCK_SIZE);                   // skip header

            SourceDescription desc = new SourceDescription();
            desc.ssrc = buffer.readUnsignedInt();

            // Stops at an END octet, at an unknown type code, or when bytes run out; a later
            // duplicate item overwrites an earlier one.
            while(buffer.isReadable()) {
                Type sdesType = Type.fromByte(buffer.readByte());
                short length = 0;
                // END has no length octet, so reading one would consume padding or the next chunk.
                if (sdesType != Type.END) {
                    length = buffer.readUnsignedByte();
                }
                switch (sdesType) {
                    case CNAME:
                        desc.cname = Optional.of(readString(buffer, length));
                        break;
                    case NAME:
                        desc.name = Optional.of(readString(buffer, length));
                        break;
                    case EMAIL:
                        desc.email = Optional.of(readString(buffer, length));
                        break;
                    case PHONE:
                        desc.phone = Optional.of(readString(buffer, length));
                        break;
                    case LOC:
                        desc.loc = Optional.of(readString(buffer, length));
                        break;
                    case TOOL:
                        desc.tool = Optional.of(readString(buffer, length));
                        break;
                    case NOTE:
                        desc.note = Optional.of(readString(buffer, length));
                        break;
                    case PRIV:
                        desc.priv = Optional.of(readString(buffer, length));
                        break;
                    default:
                        break;
                }
                if (sdesType == Type.END) {
                    break;
                }
            }

            buffer.resetReaderIndex();
            return desc;
        }
    }

    /**
     * Decodes exactly length bytes as UTF-8, advancing the reader index by that count.
     */
    private static String readString(ByteBuf buf, int length) {
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, Charsets.UTF_8);
    }

}

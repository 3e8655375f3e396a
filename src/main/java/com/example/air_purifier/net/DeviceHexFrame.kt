/*
 * Converts device commands between a JSON payload and a binary frame, and back. The frame holds a
 * start marker, a command code, a device identifier, a 4-byte ID, a 32-bit timestamp, a
 * length-prefixed tag/value data area and a trailing CRC16. Encoding runs through encode: it
 * resolves the command code, validates the identifier with parseDid, converts the ID with
 * idToBytes, builds the data area with writeData's fixed sequence of per-field writers, then lays
 * out the header and appends the checksum. Decoding first tries the variable-length identifier
 * header and falls back to the fixed 6-byte MAC header, checking size and checksum before readData
 * walks the tags into a JSONObject. The object holds no mutable state, so calls are independent;
 * inside the data area a sound name pairs with the origin tag written before it.
 */
package com.example.air_purifier.net

import com.example.air_purifier.mqtt.DeviceIds
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * 设备帧编解码。
 *
 *   SOF(2: A5 5A) CMD(1) DL(1) DID(DL, ASCII) ID(4) TS(4, BE) LEN(2, BE) DATA(LEN) CRC16(2, 低字节在前)
 *   headerLen = DL + 14；CRC16/MODBUS（0xA001，init 0xFFFF），覆盖 CRC 之前的整帧。
 *   DATA 为 Tag(1)+Value 序列；多字节值大端，字符串为 len(1)+UTF-8。
 *   旧格式头：SOF(2) CMD(1) MAC(6) ID(4) TS(4) LEN(2)。
 *
 * 错误语义：encodeToHexOrNull 失败返回 null；decode/decodeHex 失败返回 null；
 *           encode/parseDid/parseMac 参数非法时抛 IllegalArgumentException。
 */
object DeviceHexFrame {

    /** 命令码（帧内 CMD 字节）与 wire 名。 */
    enum class Cmd(val code: Int, val wire: String) {
        /**
         * Each code must stay unique and fit in one byte, because ofCode maps the frame's CMD byte
         * back to the first entry with that code, and that entry's wire name becomes Decoded.cmd.
         */
        SET(0x01, "set"), GET(0x02, "get"), ST(0x03, "st"), RST(0x04, "rst"),
        ALS(0x05, "als"), ALD(0x06, "ald"), ALE(0x07, "ale"),
        TEL(0x08, "tel"), FLT(0x09, "flt"), VOC(0x0A, "voc"),
        REG(0x0B, "reg"),
        SNL(0x0C, "snl"), SNA(0x0D, "sna"), SNR(0x0E, "snr");

        companion object {
            /**
             * Linear search over the entries; an unknown wire name gives null, which encode turns
             * into an IllegalArgumentException and isDeviceCmd into false.
             */
            fun ofWire(cmd: String): Cmd? = entries.firstOrNull { it.wire == cmd }
            /**
             * Used by both decoders on the unsigned CMD byte; a code with no entry makes the frame
             * undecodable.
             */
            fun ofCode(code: Int): Cmd? = entries.firstOrNull { it.code == code }
        }
    }

    /** 数据区字段标签。 */
    enum class Tag(val code: Int) {
        /**
         * The code is the byte that starts each item in the data area. Items carry no generic
         * length, so readData can only step over tags listed here.
         */
        ON(0x01), LV(0x02), NL(0x03), NLB(0x04), PM(0x05), OL(0x06),
        TEMP(0x07), RH(0x08), TV(0x09), CO2(0x0A), HCHO(0x0B),
        PR(0x0C), HR(0x0D), BR(0x0E), MO(0x0F), DIST(0x10), SLP(0x11),
        OK(0x12), QUERY(0x13), VOC_OP(0x14), TY(0x15),
        FW(0x16), MSG(0x17), FLT_C(0x18), SEV(0x19), ALARM_ID(0x1A), ALARM(0x1B),
        EN(0x1C), DID(0x1D), SOUND_NAME(0x1E), SOUND_ORIGIN(0x1F),
        FALL(0x20), FALL_X(0x21), FALL_Y(0x22), DWELL(0x23), MOVE_STATE(0x24),
        TARGET_X(0x25), TARGET_Y(0x26), TARGET_H(0x27), SPEED(0x28), IN_BED(0x29),
        INSTALL_MODE(0x2A);

        companion object {
            /**
             * Returns null for an unlisted byte, which makes readData reject the whole data area.
             */
            fun ofCode(code: Int): Tag? = entries.firstOrNull { it.code == code }
        }
    }

    /** 解码结果：mac 为设备标识，id 为 CMD ID 的 hex，ts 为帧内 32 位时间戳。 */
    data class Decoded(
        val cmd: String,
        val mac: String,
        val id: String,
        val p: JSONObject,
        val ts: Long,
        val hex: String,
    )

    /**
     * First two bytes of every frame in both header formats; encode writes them and each decoder
     * rejects a frame that does not start with them.
     */
    const val SOF0: Byte = 0xA5.toByte()
    const val SOF1: Byte = 0x5A.toByte()
    /**
     * Inclusive bounds on the DID byte count; the upper bound also keeps DL well within one byte.
     */
    private const val MIN_DID_LEN = 1
    private const val MAX_DID_LEN = 32

    /**
     * Fixed offsets follow from this layout: CMD at 2, MAC at 3 to 8, ID at 9 to 12, TS at 13 to
     * 16, LEN at 17 and 18.
     */
    private const val LEGACY_HEADER_LEN = 19 // SOF(2)+CMD(1)+mac(6)+id(4)+ts(4)+len(2)

    fun isDeviceCmd(cmd: String): Boolean = Cmd.ofWire(cmd) != null

    /**
     * 编码为小写无空格 hex 字符串；任何失败返回 null。
     *
     * @param ts 帧时间戳，低 32 位原样写入。
     */
    fun encodeToHexOrNull(cmd: String, mac: String, id: String, p: JSONObject, ts: Long): String? =
        try {
            // Catches any Throwable from encode, so an unknown command, a rejected device
            // identifier or an oversized data area all yield null instead of an exception.
            encode(cmd, mac, id, p, ts).toHexLower()
        } catch (e: Throwable) {
            null
        }

    /**
     * 编码单帧。
     * @param mac  deviceId，经 parseBindId 校验后以 ASCII 写入 DID。
     * @param id   CMD ID：1-8 位 hex 按数值写 4 字节，否则 UTF-8 截 4 字节。
     * @param ts   低 32 位原样写入。
     */
    fun encode(cmd: String, mac: String, id: String, p: JSONObject, ts: Long): ByteArray {
        // Resolved first so an unknown command fails before any other argument is examined.
        val cmdDef = Cmd.ofWire(cmd) ?: throw IllegalArgumentException("not a device cmd: $cmd")
        val didBytes = parseDid(mac)
        val idBytes = idToBytes(id)
        val dataBytes = writeData(cmd, p)
        // LEN is a two-byte field, so the data area is capped at 65535 bytes.
        require(dataBytes.size <= 0xFFFF) { "data too large: ${dataBytes.size}" }
        // Example: a 2-byte DID gives a 16-byte header; with 3 data bytes total is 19, and the
        // returned frame is 21 bytes once the CRC is added.
        val headerLen = headerLengthFor(didBytes.size) // = DL + 14
        val total = headerLen + dataBytes.size

        val buf = ByteArray(total)
        buf[0] = SOF0
        buf[1] = SOF1
        buf[2] = cmdDef.code.toByte()
        // DL holds the DID byte count, at most 32 after parseDid, so the byte conversion cannot
        // wrap.
        buf[3] = didBytes.size.toByte()
        var off = 4
        didBytes.copyInto(buf, off); off += didBytes.size
        // idToBytes returns exactly four bytes in every branch, so a fixed advance of 4 keeps the
        // later offsets aligned.
        idBytes.copyInto(buf, off); off += 4
        // Only the low 32 bits of ts are kept; 0x100000001 is written as 00 00 00 01.
        putU32Be(buf, off, ts); off += 4
        buf[off++] = ((dataBytes.size ushr 8) and 0xFF).toByte()
        buf[off] = (dataBytes.size and 0xFF).toByte()
        // off now points at the second LEN byte, so copying at headerLen places the data
        // immediately after the header.
        dataBytes.copyInto(buf, headerLen)

        // The checksum covers every byte before it, SOF included, which is the same range
        // decodeDidHeader recomputes over the frame minus its last two bytes.
        val crc = crc16Modbus(buf) // 低字节在前
        val out = ByteArray(total + 2)
        buf.copyInto(out, 0)
        out[total] = (crc and 0xFF).toByte()
        out[total + 1] = ((crc ushr 8) and 0xFF).toByte()
        return out
    }

    /**
     * 解码单帧：先试 DL 头格式，失败回退旧 MAC 头格式；结构或校验不符返回 null。
     */
    fun decode(frame: ByteArray): Decoded? = decodeDidHeader(frame) ?: decodeLegacyMacHeader(frame)

    private fun decodeDidHeader(frame: ByteArray): Decoded? {
        if (frame.size < 8 + 2 + 7) return null                    // 最短帧：DL=1 的头(15)+CRC(2)
        if (frame[0] != SOF0 || frame[1] != SOF1) return null
        val dl = frame[3].toInt() and 0xFF
        // A DL outside 1 to 32 means the frame does not use this header, so decode moves on to the
        // legacy layout.
        if (dl < MIN_DID_LEN || dl > MAX_DID_LEN) return null
        val headerLen = headerLengthFor(dl)
        if (frame.size < headerLen + 2) return null
        // LEN occupies the last two header bytes; for DL 5 the header is 19 bytes and LEN sits at
        // offsets 17 and 18.
        val dataLen = ((frame[headerLen - 2].toInt() and 0xFF) shl 8) or (frame[headerLen - 1].toInt() and 0xFF)
        // The frame must be exactly header plus data plus CRC; extra or missing bytes reject it
        // rather than being ignored.
        if (frame.size != headerLen + dataLen + 2) return null
        val crcPayload = frame.copyOfRange(0, frame.size - 2)
        val expectedCrc = crc16Modbus(crcPayload)
        // The received CRC is read low byte first, matching how encode appends it.
        val actualCrc = (frame[frame.size - 2].toInt() and 0xFF) or ((frame[frame.size - 1].toInt() and 0xFF) shl 8)
        if (actualCrc != expectedCrc) return null
        val cmd = Cmd.ofCode(frame[2].toInt() and 0xFF)?.wire ?: return null
        // did 必须全是可打印 ASCII，否则拒；随后由 parseBindId 校验。
        for (i in 0 until dl) { val c = frame[4 + i].toInt() and 0xFF; if (c < 0x20 || c > 0x7E) return null }
        val did = String(frame.copyOfRange(4, 4 + dl), Charsets.US_ASCII)
        // A null from DeviceIds.parseBindId rejects the frame; its returned string, not the raw
        // ASCII, becomes Decoded.mac.
        val deviceId = DeviceIds.parseBindId(did) ?: return null
        // The four ID bytes come back as 8 lowercase hex chars, so a text ID written by idToBytes
        // is reported in hex form.
        val idHex = (frame.copyOfRange(4 + dl, 8 + dl)).toHexLower()
        val ts = u32Be(frame, 8 + dl)
        // readData returns null for an unknown tag or a truncated item, which rejects the whole
        // frame.
        val p = readData(cmd, frame.copyOfRange(headerLen, headerLen + dataLen)) ?: return null
        return Decoded(cmd, deviceId, idHex, p, ts, frame.toHexLower())
    }

    private fun decodeLegacyMacHeader(frame: ByteArray): Decoded? {
        // A legacy frame needs at least 21 bytes: the 19-byte header plus the CRC.
        if (frame.size < LEGACY_HEADER_LEN + 2) return null
        if (frame[0] != SOF0 || frame[1] != SOF1) return null
        val dataLen = ((frame[17].toInt() and 0xFF) shl 8) or (frame[18].toInt() and 0xFF)
        if (frame.size != LEGACY_HEADER_LEN + dataLen + 2) return null
        val crcPayload = frame.copyOfRange(0, frame.size - 2)
        val expectedCrc = crc16Modbus(crcPayload)
        val actualCrc = (frame[frame.size - 2].toInt() and 0xFF) or ((frame[frame.size - 1].toInt() and 0xFF) shl 8)
        if (actualCrc != expectedCrc) return null
        val cmd = Cmd.ofCode(frame[2].toInt() and 0xFF)?.wire ?: return null
        // Legacy frames carry the device as 6 raw bytes, reported as 12 lowercase hex chars
        // without separators.
        val mac = frame.copyOfRange(3, 9).toHexLower()
        val id = frame.copyOfRange(9, 13).toHexLower()
        val ts = u32Be(frame, 13)
        val p = readData(cmd, frame.copyOfRange(LEGACY_HEADER_LEN, LEGACY_HEADER_LEN + dataLen)) ?: return null
        return Decoded(cmd, mac, id, p, ts, frame.toHexLower())
    }

    fun decodeHex(hex: String): Decoded? {
        // parseHex rejects empty, odd-length or non-hex text, so malformed input never reaches
        // decode.
        val bytes = parseHex(hex) ?: return null
        return decode(bytes)
    }

    fun parseDid(raw: String): ByteArray {
        // parseBindId decides which forms are accepted; its result, not raw, is what gets written
        // as DID.
        val v = DeviceIds.parseBindId(raw) ?: throw IllegalArgumentException("deviceId must be 1-32: $raw")
        val bytes = v.toByteArray(Charsets.US_ASCII)  // 原样 ASCII
        // Checks the byte count after ASCII conversion, because DL must describe exactly these
        // bytes.
        require(bytes.size in MIN_DID_LEN..MAX_DID_LEN) { "DID length ${bytes.size}" }
        return bytes
    }

    fun parseMac(mac: String): ByteArray {
        // Colons and hyphens are dropped and case is folded, so AA:BB:CC:DD:EE:FF and aabbccddeeff
        // give the same six bytes.
        val v = mac.lowercase().replace(":", "").replace("-", "")
        require(v.length == 12 && v.all { it in '0'..'9' || it in 'a'..'f' }) { "mac must be 12 hex: $mac" }
        // parseHex cannot fail after the check above; the throw only keeps the return type
        // non-null.
        return parseHex(v) ?: throw IllegalArgumentException("mac: $mac")
    }

    fun crc16Modbus(data: ByteArray): Int {
        var crc = 0xFFFF
        for (b in data) {
            // Bitwise reflected form: each byte is XORed into the low end of the register, then
            // eight right shifts fold in 0xA001 whenever the bit shifted out is 1.
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if ((crc and 0x01) != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
            }
        }
        // Masked to 16 bits; encode and both decoders split this into a low byte and a high byte.
        return crc and 0xFFFF
    }

    /**
     * Each byte, whatever its sign, becomes exactly two lowercase hex digits; the byte -91 becomes
     * a5.
     */
    fun ByteArray.toHexLower(): String = joinToString("") { "%02x".format(it) }

    fun parseHex(hex: String): ByteArray? {
        // Only spaces are removed after trimming, so "A5 5A" becomes a55a and gives bytes A5 5A;
        // colons or tabs between bytes make the text invalid.
        val v = hex.trim().lowercase().replace(" ", "")
        if (v.isEmpty() || v.length % 2 != 0) return null
        if (!v.all { it in '0'..'9' || it in 'a'..'f' }) return null
        return ByteArray(v.length / 2) { v.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    // ---- internals ----

    /** 头部总长 = DL + 14（SOF2+CMD1+DL1+ID4+TS4+LEN2）。 */
    fun headerLengthFor(didLength: Int): Int = didLength + 14

    /** CMD ID 16 进制→4 字节；非 16 进制→文本 UTF-8 截 4。 */
    internal fun idToBytes(id: String): ByteArray {
        val v = id.trim()
        val out = ByteArray(4)
        // Example: "1a2b" matches, is padded to 00001a2b and gives 00 00 1a 2b. "123456789" has
        // nine digits, fails the pattern and falls through to its first four UTF-8 bytes.
        if (Regex("[0-9a-fA-F]{1,8}").matches(v)) {
            val hex = v.lowercase().padStart(8, '0')
            // The padded string is always 8 hex chars, so parseHex cannot return null here.
            return parseHex(hex)!!
        }
        val src = v.toByteArray(Charsets.UTF_8)
        // Shorter text leaves trailing zero bytes; longer text is cut to four bytes.
        System.arraycopy(src, 0, out, 0, minOf(4, src.size))
        return out
    }

    private fun writeData(cmd: String, p: JSONObject): ByteArray {
        val o = ByteArrayOutputStream()
        // Items are emitted in this fixed order, each only when its key is present. readData
        // accepts any order, except that a sound origin must come before its name.
        writeBool(o, Tag.ON, p, "on")
        // Where two keys are listed, the first one present with a non-null value wins, so level
        // overrides lv.
        writeU8(o, Tag.LV, p, "level", "lv")
        writeBool(o, Tag.NL, p, "nightLight", "nl")
        writeU8(o, Tag.NLB, p, "nightLightBrightness", "nlb")
        writeU16(o, Tag.PM, p, "pm25", "pm")
        writeBool(o, Tag.OL, p, "online", "ol")
        // The key t means a query scope for get and a temperature otherwise; writeQuery only takes
        // a string t, while writeTemp skips string values.
        if (cmd == "get") writeQuery(o, p) else writeTemp(o, p)
        writeU8(o, Tag.RH, p, "humidity", "rh")
        writeU16(o, Tag.TV, p, "tvoc", "tv")
        writeU16(o, Tag.CO2, p, "co2")
        writeU16(o, Tag.HCHO, p, "hcho")
        writeBool(o, Tag.PR, p, "presence", "pr")
        writeU8(o, Tag.HR, p, "heartRate", "hr")
        writeU8(o, Tag.BR, p, "breathRate", "br")
        writeU8(o, Tag.MO, p, "motion", "mo")
        writeU16(o, Tag.DIST, p, "distance", "dist")
        writeU8(o, Tag.SLP, p, "sleepStage", "slp")
        writeBool(o, Tag.IN_BED, p, "inBed", "in_bed")
        writeBool(o, Tag.FALL, p, "fall")
        writeI16(o, Tag.FALL_X, p, "fallX", "fall_x")
        writeI16(o, Tag.FALL_Y, p, "fallY", "fall_y")
        writeBool(o, Tag.DWELL, p, "dwell")
        writeU8(o, Tag.MOVE_STATE, p, "moveState", "move_state")
        writeI16(o, Tag.TARGET_X, p, "targetX", "target_x")
        writeI16(o, Tag.TARGET_Y, p, "targetY", "target_y")
        writeI16(o, Tag.TARGET_H, p, "targetH", "target_h")
        writeI16(o, Tag.SPEED, p, "speed")
        writeU8(o, Tag.INSTALL_MODE, p, "installMode", "install_mode")
        writeBool(o, Tag.OK, p, "ok")
        writeVocOp(o, p)
        writeTy(o, p)
        writeStr(o, Tag.FW, p, "firmware", "fw")
        writeMsg(o, p)
        // code falls back to c when blank; if both are empty, no FLT_C item is written.
        val code = p.optString("code").ifBlank { p.optString("c") }
        if (code.isNotEmpty()) writeLenStr(o, Tag.FLT_C, code)
        writeSev(o, p)
        writeAlarms(o, p)
        // For als the top-level id key is not written as ALARM_ID, so only the alarm entries carry
        // IDs.
        if (p.has("id") && cmd != "als") {
            val id = p.optString("id")
            if (id.isNotEmpty()) writeAlarmId(o, id)
        }
        writeBool(o, Tag.EN, p, "enabled", "en")
        val did = p.optString("deviceId").ifBlank { p.optString("did") }
        if (did.isNotEmpty()) {
            // The DID tag carries the 6-byte MAC form; a value parseMac rejects is silently
            // skipped instead of failing the encode.
            val didBytes = try { parseMac(did) } catch (e: Throwable) { null }
            if (didBytes != null) {
                o.write(Tag.DID.code)
                o.write(didBytes)
            }
        }
        writeSoundPayload(o, cmd, p)
        return o.toByteArray()
    }

    /** 写 MSG：优先 msg，其次 message。 */
    private fun writeMsg(out: ByteArrayOutputStream, p: JSONObject) {
        // If msg is absent or null, message is written even when empty, as a zero-length string.
        // If msg is present but empty, nothing is written and message is not consulted.
        if (!p.has("msg") || p.isNull("msg")) {
            if (!p.has("message") || p.isNull("message")) return
            writeLenStr(out, Tag.MSG, p.optString("message"))
            return
        }
        val msg = p.optString("msg")
        if (msg.isNotEmpty()) writeLenStr(out, Tag.MSG, msg)
    }

    /**
     * Walks the items from index 0, and each branch advances i by that item's size: 2 for one-byte
     * values, 3 for two-byte values, 17 for an alarm ID, 7 for a DID, or past a length-prefixed
     * string.
     */
    private fun readData(cmd: String, data: ByteArray): JSONObject? {
        val o = JSONObject()
        val alarms = JSONArray()
        val sounds = JSONArray()
        // pendingSoundOrigin pairs only with the next SOUND_NAME; lastSoundOrigin keeps serving
        // later names that have no origin of their own.
        var pendingSoundOrigin: String? = null
        var lastSoundOrigin: String? = null
        var i = 0
        try {
            while (i < data.size) {
                // An unknown tag stops parsing with null, because its value length cannot be
                // known.
                val tag = Tag.ofCode(data[i].toInt() and 0xFF) ?: return null
                val at = i + 1
                when (tag) {
                    Tag.ON -> { o.put("on", (data[at].toInt() and 0xFF) != 0); i += 2 }
                    Tag.LV -> { o.put("level", data[at].toInt() and 0xFF); i += 2 }
                    Tag.NL -> { o.put("nightLight", (data[at].toInt() and 0xFF) != 0); i += 2 }
                    Tag.NLB -> { o.put("nightLightBrightness", data[at].toInt() and 0xFF); i += 2 }
                    Tag.PM -> { o.put("pm25", u16Be(data, at)); i += 3 }
                    Tag.OL -> { o.put("online", (data[at].toInt() and 0xFF) != 0); i += 2 }
                    // Temperature is signed tenths: bytes FF CE give -50 and so -5.0.
                    Tag.TEMP -> { o.put("temperature", i16Be(data, at) / 10.0); i += 3 }
                    Tag.RH -> { o.put("humidity", data[at].toInt() and 0xFF); i += 2 }
                    Tag.TV -> { o.put("tvoc", u16Be(data, at)); i += 3 }
                    Tag.CO2 -> { o.put("co2", u16Be(data, at)); i += 3 }
                    Tag.HCHO -> { o.put("hcho", u16Be(data, at)); i += 3 }
                    Tag.PR -> { o.put("presence", (data[at].toInt() and 0xFF) != 0); i += 2 }
                    Tag.HR -> { o.put("heartRate", data[at].toInt() and 0xFF); i += 2 }
                    Tag.BR -> { o.put("breathRate", data[at].toInt() and 0xFF); i += 2 }
                    Tag.MO -> { o.put("motion", data[at].toInt() and 0xFF); i += 2 }
                    Tag.DIST -> { o.put("distance", u16Be(data, at)); i += 3 }
                    Tag.SLP -> { o.put("sleepStage", data[at].toInt() and 0xFF); i += 2 }
                    Tag.IN_BED -> { o.put("inBed", (data[at].toInt() and 0xFF) != 0); i += 2 }
                    Tag.FALL -> { o.put("fall", (data[at].toInt() and 0xFF) != 0); i += 2 }
                    Tag.FALL_X -> { o.put("fallX", i16Be(data, at)); i += 3 }
                    Tag.FALL_Y -> { o.put("fallY", i16Be(data, at)); i += 3 }
                    Tag.DWELL -> { o.put("dwell", (data[at].toInt() and 0xFF) != 0); i += 2 }
                    Tag.MOVE_STATE -> { o.put("moveState", data[at].toInt() and 0xFF); i += 2 }
                    Tag.TARGET_X -> { o.put("targetX", i16Be(data, at)); i += 3 }
                    Tag.TARGET_Y -> { o.put("targetY", i16Be(data, at)); i += 3 }
                    Tag.TARGET_H -> { o.put("targetH", i16Be(data, at)); i += 3 }
                    Tag.SPEED -> { o.put("speed", i16Be(data, at)); i += 3 }
                    Tag.INSTALL_MODE -> { o.put("installMode", data[at].toInt() and 0xFF); i += 2 }
                    Tag.OK -> { o.put("ok", (data[at].toInt() and 0xFF) != 0); i += 2 }
                    // Code 4 and any other unlisted value read back as all, mirroring writeQuery's
                    // fallback.
                    Tag.QUERY -> { o.put("scope", queryName(data[at].toInt() and 0xFF)); i += 2 }
                    Tag.VOC_OP -> { o.put("action", if ((data[at].toInt() and 0xFF) == 1) "start" else "stop"); i += 2 }
                    Tag.TY -> { o.put("type", tyName(data[at].toInt() and 0xFF)); i += 2 }
                    Tag.FW -> { val (v, next) = readLenStr(data, at); o.put("firmware", v); i = next }
                    Tag.MSG -> { val (v, next) = readLenStr(data, at); o.put("msg", v); i = next }
                    Tag.FLT_C -> { val (v, next) = readLenStr(data, at); o.put("code", v); i = next }
                    Tag.SEV -> { o.put("severity", sevName(data[at].toInt() and 0xFF)); i += 2 }
                    // Sixteen raw bytes are rendered as a hyphenated UUID string.
                    Tag.ALARM_ID -> { o.put("id", uuidString(data.copyOfRange(at, at + 16))); i += 17 }
                    Tag.ALARM -> {
                        val len = data[at].toInt() and 0xFF
                        // ALARM has its own length byte: the body spans the len bytes after the
                        // tag and length, and that slice is what readAlarm receives.
                        val end = i + 2 + len
                        alarms.put(readAlarm(data.copyOfRange(i + 2, end)))
                        i = end
                    }
                    Tag.EN -> { o.put("enabled", (data[at].toInt() and 0xFF) != 0); i += 2 }
                    // Always 6 bytes, matching what writeData emits through parseMac.
                    Tag.DID -> { o.put("deviceId", data.copyOfRange(at, at + 6).toHexLower()); i += 7 }
                    Tag.SOUND_ORIGIN -> {
                        // An unrecognised origin code is reported as local rather than rejected.
                        val origin = soundOriginName(data[at].toInt() and 0xFF) ?: "local"
                        pendingSoundOrigin = origin
                        lastSoundOrigin = origin
                        o.put("origin", origin)
                        i += 2
                    }
                    Tag.SOUND_NAME -> {
                        val (v, next) = readLenStr(data, at)
                        o.put("name", v)
                        // Only for snl are names collected into the sounds list; other commands
                        // keep just the last name and origin in the flat fields.
                        if (cmd == "snl") {
                            val origin = pendingSoundOrigin ?: lastSoundOrigin ?: "local"
                            sounds.put(JSONObject().put("name", v).put("origin", origin))
                            pendingSoundOrigin = null
                        }
                        i = next
                    }
                }
            }
        } catch (e: Exception) {
            // Any read past the end of data, through index access, copyOfRange or String bounds,
            // lands here and turns a truncated item into null for the whole frame.
            return null
        }
        // als 的单条告警直接作为对象，其余情况为数组。
        if (alarms.length() == 1 && cmd == "als") o.put("alarms", alarms.getJSONObject(0))
        else if (alarms.length() > 0) o.put("alarms", alarms)
        // snl always gets a sounds array, which is empty when the frame had no names.
        if (cmd == "snl" || sounds.length() > 0) o.put("sounds", sounds)
        return o
    }

    /**
     * Returns the first key that exists with a non-null value, or null when none does, in which
     * case the caller writes nothing.
     */
    private fun firstPresent(p: JSONObject, vararg keys: String): String? = keys.firstOrNull { p.has(it) && !p.isNull(it) }

    private fun writeBool(o: ByteArrayOutputStream, t: Tag, p: JSONObject, vararg keys: String) {
        val k = firstPresent(p, *keys) ?: return
        // Booleans go out as 1 or 0; readData treats any non-zero byte as true.
        o.write(t.code); o.write(if (p.optBoolean(k)) 1 else 0)
    }

    private fun writeU8(o: ByteArrayOutputStream, t: Tag, p: JSONObject, vararg keys: String) {
        val k = firstPresent(p, *keys) ?: return
        // Values wrap modulo 256, so 300 is written as 44; a non-numeric value becomes 0 through
        // optInt.
        o.write(t.code); o.write(p.optInt(k) and 0xFF)
    }

    private fun writeU16(o: ByteArrayOutputStream, t: Tag, p: JSONObject, vararg keys: String) {
        val k = firstPresent(p, *keys) ?: return
        o.write(t.code)
        // Values wrap modulo 65536, so 70000 is written as 4464, high byte first.
        val v = p.optInt(k); o.write((v ushr 8) and 0xFF); o.write(v and 0xFF)
    }

    private fun writeI16(o: ByteArrayOutputStream, t: Tag, p: JSONObject, vararg keys: String) {
        val k = firstPresent(p, *keys) ?: return
        // Clamped to the signed 16-bit range instead of wrapping, so 40000 is written as 32767.
        val v = p.optInt(k).coerceIn(-32768, 32767)
        o.write(t.code); o.write((v shr 8) and 0xFF); o.write(v and 0xFF)
    }

    private fun writeTemp(o: ByteArrayOutputStream, p: JSONObject) {
        val k = firstPresent(p, "temperature", "t") ?: return
        if (p.opt(k) is String) return // String 值跳过
        // Example: 23.46 becomes 234.6, rounds to 235 and is written 00 EB; -5.0 becomes -50,
        // written FF CE.
        val tenths = (p.optDouble(k) * 10.0).roundToInt()
        o.write(Tag.TEMP.code); o.write((tenths shr 8) and 0xFF); o.write(tenths and 0xFF)
    }

    private fun writeQuery(o: ByteArrayOutputStream, p: JSONObject) {
        // scope falls back to t only when t is a string; if both are empty, no QUERY item is
        // written.
        val scope = p.optString("scope").ifBlank { p.opt("t").let { if (it is String) it else "" } }
            .ifEmpty { return }
        o.write(Tag.QUERY.code)
        // Unknown scopes map to 4, which queryName reads back as all.
        o.write(when (scope.lowercase()) {
            "status", "st" -> 1
            "sensors", "sen" -> 2
            "sounds", "sound" -> 5
            "vit" -> 3
            else -> 4
        })
    }

    private fun writeVocOp(o: ByteArrayOutputStream, p: JSONObject) {
        val op = p.optString("action").ifBlank { p.optString("op") }.ifEmpty { return }
        // Any action other than start, including stop, is sent as 2; readData reads 1 as start and
        // anything else as stop.
        o.write(Tag.VOC_OP.code); o.write(if (op == "start") 1 else 2)
    }

    private fun writeTy(o: ByteArrayOutputStream, p: JSONObject) {
        val type = p.optString("ty").ifBlank { p.optString("type") }.ifEmpty { return }
        o.write(Tag.TY.code)
        // Unknown type names are sent as 0, which tyName reads back as UNKNOWN.
        o.write(when (type) {
            "AIR_PURIFIER" -> 1
            "MMWAVE_RADAR" -> 2
            "MMWAVE_FALL" -> 3
            "MMWAVE_VITAL" -> 4
            else -> 0 // UNKNOWN
        })
    }

    private fun writeSev(o: ByteArrayOutputStream, p: JSONObject) {
        val sev = p.optString("severity")
        if (sev.isEmpty()) return
        o.write(Tag.SEV.code)
        // warn is 1 and fatal is 3; any other non-empty value, error included, is sent as 2.
        o.write(when (sev.lowercase()) { "warn" -> 1; "fatal" -> 3; else -> 2 })
    }

    private fun writeStr(o: ByteArrayOutputStream, t: Tag, p: JSONObject, vararg keys: String) {
        val k = firstPresent(p, *keys) ?: return
        writeLenStr(o, t, p.optString(k))
    }

    private fun writeLenStr(o: ByteArrayOutputStream, t: Tag, s: String) {
        val bytes = s.toByteArray(Charsets.UTF_8)
        // Strings longer than 255 UTF-8 bytes are cut to 255 so the length fits its single byte.
        val len = minOf(0xFF, bytes.size)
        o.write(t.code); o.write(len); o.write(bytes, 0, len)  // 超过 255 字节截断
    }

    private fun writeAlarms(o: ByteArrayOutputStream, p: JSONObject) {
        // A single object under alarms or al takes priority over an array; array entries that are
        // not objects are skipped.
        val single = p.optJSONObject("alarms") ?: p.optJSONObject("al")
        if (single != null) {
            writeAlarm(o, single)
            return
        }
        val arr = p.optJSONArray("alarms") ?: p.optJSONArray("al") ?: return
        for (idx in 0 until arr.length()) writeAlarm(o, arr.optJSONObject(idx) ?: continue)
    }

    private fun writeAlarm(o: ByteArrayOutputStream, al: JSONObject) {
        val body = ByteArrayOutputStream()
        val id = al.optString("id")                       // 16B UUID 原文→否则 UTF-8 截 16
        // A 32-digit hex UUID, with or without hyphens, is stored as its 16 bytes; anything else
        // is stored as its first 16 UTF-8 bytes, zero padded.
        body.write(uuidTo16(id))
        body.write(if (boolOf(al, "enabled", "en")) 1 else 0)
        body.write(intOf(al, "hour", "h") and 0xFF)
        body.write(intOf(al, "minute", "m") and 0xFF)
        val lb = al.optString("label").ifBlank { al.optString("lb") }.toByteArray(Charsets.UTF_8)
        // The whole body must fit its one length byte: the label gets what the 26 fixed bytes
        // leave, and the soundName what the label leaves.
        val llen = minOf(0xFF - 26, lb.size)
        // A 10-byte label ends at body offset 30; the six fixed fields below bring the body to 36
        // bytes, leaving 255 - 1 - 36 = 218 bytes for soundName.
        body.write(llen); body.write(lb, 0, llen)
        val days = al.optJSONArray("days") ?: al.optJSONArray("d")
        // Each day 1 to 7 sets one bit of this mask.
        body.write(daysMask(days))
        body.write(if (boolOf(al, "sound", "snd")) 1 else 0)
        body.write(if (boolOf(al, "purifier", "pu")) 1 else 0)
        body.write(intOf(al, "purifierLevel", "plv") and 0xFF)
        body.write(if (boolOf(al, "nightLight", "nl")) 1 else 0)
        body.write(intOf(al, "nightLightBrightness", "nlb") and 0xFF)
        // Optional trailing alarm song, written only when soundName is non-blank.
        val soundName = al.optString("soundName").trim()
        // body.size() is at most 255 here; the check leaves room for soundName's length byte.
        if (soundName.isNotEmpty() && body.size() < 0xFF) {
            val sn = soundName.toByteArray(Charsets.UTF_8)
            val snl = minOf(0xFF - 1 - body.size(), sn.size)
            body.write(snl); body.write(sn, 0, snl)
        }
        val bytes = body.toByteArray()
        // The limits above keep bytes.size at or below 255, so the length byte is exact.
        o.write(Tag.ALARM.code); o.write(bytes.size and 0xFF); o.write(bytes)
    }

    /**
     * Missing keys default to false and 0, so every alarm body field is always written.
     */
    private fun boolOf(p: JSONObject, vararg keys: String): Boolean = firstPresent(p, *keys)?.let { p.optBoolean(it) } ?: false
    private fun intOf(p: JSONObject, vararg keys: String): Int = firstPresent(p, *keys)?.let { p.optInt(it) } ?: 0

    private fun writeAlarmId(o: ByteArrayOutputStream, id: String) {
        o.write(Tag.ALARM_ID.code)
        o.write(uuidTo16(id))
    }

    private fun readAlarm(v: ByteArray): JSONObject {
        // Fixed offsets: ID at 0 to 15, enabled 16, hour 17, minute 18, label length 19 and label
        // from 20, then six one-byte fields shifted by the label length.
        val id = uuidString(v.copyOfRange(0, 16))
        val enabled = (v[16].toInt() and 0xFF) != 0
        val hour = v[17].toInt() and 0xFF
        val minute = v[18].toInt() and 0xFF
        val lbl = v[19].toInt() and 0xFF
        val label = String(v, 20, lbl, Charsets.UTF_8)
        val mask = v[20 + lbl].toInt() and 0xFF
        val sound = (v[21 + lbl].toInt() and 0xFF) != 0
        val pu = (v[22 + lbl].toInt() and 0xFF) != 0
        val plv = v[23 + lbl].toInt() and 0xFF
        val nl = (v[24 + lbl].toInt() and 0xFF) != 0
        val nlb = v[25 + lbl].toInt() and 0xFF
        // Optional trailing soundName: len(1B)+bytes.
        var soundName = ""
        val sn = 26 + lbl
        // Bodies without a soundName end at 26 + lbl, so the trailing name is read only when bytes
        // remain and its declared length fits.
        if (sn < v.size) {
            val sl = v[sn].toInt() and 0xFF
            val start = 27 + lbl
            if (sl > 0 && start + sl <= v.size) soundName = String(v, start, sl, Charsets.UTF_8)
        }
        val days = JSONArray()
        // Example: mask 69 sets bits 0, 2 and 6, giving days [1, 3, 7].
        for (day in 1..7) if (mask and (1 shl (day - 1)) != 0) days.put(day)
        return JSONObject()
            .put("id", id).put("enabled", enabled).put("hour", hour).put("minute", minute)
            .put("label", label).put("days", days).put("sound", sound).put("purifier", pu)
            .put("purifierLevel", plv).put("nightLight", nl).put("nightLightBrightness", nlb)
            .apply { if (soundName.isNotEmpty()) put("soundName", soundName) }
    }

    private fun writeSoundPayload(out: ByteArrayOutputStream, cmd: String, p: JSONObject) {
        // sna writes an origin, defaulting to custom, then a name; snl writes origin/name pairs;
        // snr writes only a name; other commands write the list only when a sounds key exists.
        when (cmd) {
            "sna" -> { writeSoundOrigin(out, p, defaultCustom = true); writeSoundName(out, p) }
            "snl" -> writeSoundList(out, p)
            "snr" -> writeSoundName(out, p)
            else -> if (p.has("sounds")) writeSoundList(out, p)
        }
    }

    private fun writeSoundOrigin(out: ByteArrayOutputStream, p: JSONObject, defaultCustom: Boolean = false) {
        val origin = p.optString("origin")
        // With defaultCustom, an empty or unknown origin becomes 2; otherwise no origin item is
        // written.
        val code = soundOriginCode(origin, defaultCustom) ?: return
        out.write(Tag.SOUND_ORIGIN.code); out.write(code)
    }

    private fun writeSoundName(out: ByteArrayOutputStream, p: JSONObject) {
        val name = p.optString("name").trim()
        if (name.isEmpty()) return
        writeLenStr(out, Tag.SOUND_NAME, name)
    }

    private fun writeSoundList(out: ByteArrayOutputStream, p: JSONObject) {
        val arr = p.optJSONArray("sounds") ?: return
        for (i in 0 until arr.length()) {
            // Items without a name or with an unrecognised origin are skipped, so each written
            // name is preceded by its own origin.
            val item = arr.optJSONObject(i) ?: continue
            val name = item.optString("name").trim()
            if (name.isEmpty()) continue
            val code = soundOriginCode(item.optString("origin"), false) ?: continue
            out.write(Tag.SOUND_ORIGIN.code); out.write(code)
            writeLenStr(out, Tag.SOUND_NAME, name)
        }
    }

    /**
     * Accepts either the name or its digit, so "Local" and "1" both give 1.
     */
    private fun soundOriginCode(raw: String, defaultCustom: Boolean): Int? =
        when (raw.trim().lowercase()) {
            "local", "1" -> 1
            "custom", "2" -> 2
            else -> if (defaultCustom) 2 else null
        }

    /** 声音来源：1=local，2=custom。 */
    private fun soundOriginName(v: Int): String? = when (v) {
        1 -> "local"
        2 -> "custom"
        else -> null
    }

    private fun readLenStr(data: ByteArray, at: Int): Pair<String, Int> {
        val len = data[at].toInt() and 0xFF
        // Returns the decoded string with the index just past it, which readData adopts as its
        // next position.
        return Pair(String(data, at + 1, len, Charsets.UTF_8), at + 1 + len)
    }

    private fun daysMask(arr: JSONArray?): Int {
        if (arr == null) return 0
        var mask = 0
        for (idx in 0 until arr.length()) {
            val d = arr.optInt(idx)
            // Days outside 1 to 7 are ignored, and a repeated day sets the same bit again.
            if (d in 1..7) mask = mask or (1 shl (d - 1))
        }
        return mask
    }

    private fun uuidTo16(s: String): ByteArray {
        val v = s.replace("-", "").lowercase()
        // Thirty-two hex digits always parse, so parseHex cannot return null here.
        if (v.length == 32 && v.all { it in '0'..'9' || it in 'a'..'f' }) return parseHex(v)!!
        // The fallback takes bytes from the original s, hyphens included.
        val src = s.toByteArray(Charsets.UTF_8)
        val out = ByteArray(16)
        System.arraycopy(src, 0, out, 0, minOf(16, src.size))
        return out
    }

    private fun uuidString(bytes: ByteArray): String {
        val h = bytes.toHexLower()
        // Formats the 32 hex digits as 8-4-4-4-12, the reverse of the hex branch of uuidTo16.
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-${h.substring(16, 20)}-${h.substring(20)}"
    }

    /**
     * Unlisted codes, 4 included, read back as all.
     */
    private fun queryName(v: Int): String = when (v) { 1 -> "status"; 2 -> "sensors"; 5 -> "sounds"; 3 -> "vit"; else -> "all" }

    private fun tyName(v: Int): String = when (v) {
        1 -> "AIR_PURIFIER"; 2 -> "MMWAVE_RADAR"; 3 -> "MMWAVE_FALL"; 4 -> "MMWAVE_VITAL"; else -> "UNKNOWN"
    }

    private fun sevName(v: Int): String = when (v) { 1 -> "warn"; 3 -> "fatal"; else -> "error" }

    // ---- byte helpers (big-endian) ----
    private fun putU32Be(buf: ByteArray, at: Int, v: Long) {
        // Writes the low 32 bits of the Long, most significant byte first.
        buf[at] = ((v ushr 24) and 0xFF).toByte()
        buf[at + 1] = ((v ushr 16) and 0xFF).toByte()
        buf[at + 2] = ((v ushr 8) and 0xFF).toByte()
        buf[at + 3] = (v and 0xFF).toByte()
    }

    /**
     * The result ranges from 0 to 4294967295; a Long keeps values of 2^31 and above from turning
     * negative.
     */
    private fun u32Be(buf: ByteArray, at: Int): Long =
        ((buf[at].toLong() and 0xFF) shl 24) or ((buf[at + 1].toLong() and 0xFF) shl 16) or
            ((buf[at + 2].toLong() and 0xFF) shl 8) or (buf[at + 3].toLong() and 0xFF)

    private fun u16Be(buf: ByteArray, at: Int): Int = ((buf[at].toInt() and 0xFF) shl 8) or (buf[at + 1].toInt() and 0xFF)

    private fun i16Be(buf: ByteArray, at: Int): Int {
        val u = u16Be(buf, at)
        // Example: 0xFFCE is 65486, and subtracting 65536 gives -50.
        return if (u >= 0x8000) u - 0x10000 else u
    }
}

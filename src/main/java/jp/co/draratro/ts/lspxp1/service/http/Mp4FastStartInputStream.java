package jp.co.draratro.ts.lspxp1.service.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 *
 * This class extends FileInputStream class to provide faststart
 * functionality on opening the mp4 file: when the moov box follows
 * the mdat box, the stream is read as if the moov box came first.
 *
 */
public class Mp4FastStartInputStream extends FileInputStream {

    private enum FileStatus {
        MP4_FILE_STATUS_OK,
        UNSUPPROTED_FILE
    }

    private static int sizeFieldLength = 4; /** Length of size field of box */
    private static int typeFieldLength = 4; /** Length of type field of box */
    private static int largeSizeLength = 8; /** Length of large size field of box */
    private static int versionLength = 1; /** Length of version field of box */
    private static int flagsLength = 3; /** Length of flags field of full box */

    private static int entryCountLength = 4; /** Length of entry count */

    private static int stcoEntryLength = 4; /** Length of entry in the stco */
    private static int co64EntryLength = 8; /** Length of entry in the co64 */

    private File file;
    private boolean moovAfterMdat = false;
    private long fileLength = 0;
    private FileStatus status = FileStatus.UNSUPPROTED_FILE;
    private byte[] moovData = null;
    private Box ftypBox = null;
    private Box moovBox = null;
    private Box originalMoovBox = null;
    private Box mdatBox = null;
    private ArrayList trakBoxes = null; /** @var ArrayList List contains mdia boxes found in trak boxes */
    private ArrayList mdiaBoxes = null; /** @var ArrayList List contains stbl boxes found in the mdia boxes */
    private ArrayList stcoBoxes = null; /** @var ArrayList List contains stco boxes */
    private ArrayList co64Boxes = null; /** @var ArrayList List contains co64 boxes */

    public boolean open() throws IOException {
        if (file != null ) {
            // A separate RandomAccessFile is used for scanning so seeks here do not move this
            // stream's channel.
            final RandomAccessFile raf = new RandomAccessFile(this.file, "r");
            try {
                scanFileBoxes(raf);
            } finally {
                raf.close();
            }
        } else {
            // Without a File, the scan uses this stream's own channel.
            scanChannelBoxes();
        }
        // Scanning may move the shared channel, so the stream is rewound before any caller reads
        // from it.
        super.getChannel().position(0);
        // False means the file is read unchanged, not that open failed.
        return (status != FileStatus.UNSUPPROTED_FILE);
    }

    /**
     * True only after open() found the moov behind the mdat and accepted it for reordering.
     */
    public boolean hasMoovAfterMdat() {
        return this.moovAfterMdat;
    }

    @Override
    public int read() throws IOException {
        if (moovAfterMdat == false || status != FileStatus.MP4_FILE_STATUS_OK) {
            return super.read();
        }

        final long position = super.getChannel().position();
        if (position >= this.fileLength) {
            return -1;
        }

        // Each branch sets the channel position to position + 1 itself, since that position is
        // what the region tests rely on.
        if (position < this.moovBox.offset) {
            byte[] buf = new byte[1];
            final int ret = super.read(buf, 0, 1);
            super.getChannel().position(position + 1);
            return (ret != -1) ? (buf[0] & 0xff) : ret;
        } else if (position < this.mdatBox.offset) {
            // Bytes of the moved moov come from memory, indexed from the moov's new offset.
            final int value = moovData[(int)(position - this.moovBox.offset)] & 0xff;
            super.getChannel().position(position + 1);
            return value;
        } else if (position < this.originalMoovBox.offset + this.originalMoovBox.size) {
            byte[] buf = new byte[1];
            super.getChannel().position(position - this.moovBox.size);
            final int ret = super.read(buf, 0, 1);
            super.getChannel().position(position + 1);
            return (ret != -1) ? (buf[0] & 0xff) : ret;
        } else if (position < this.fileLength) {
            byte[] buf = new byte[1];
            final int ret = super.read(buf, 0, 1);
            super.getChannel().position(position + 1);
            return (ret != -1) ? (buf[0] & 0xff) : ret;
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (moovAfterMdat == false || status != FileStatus.MP4_FILE_STATUS_OK) {
            return super.read(b, off, len);
        }

        if (len <= 0) {
            return 0;
        }

        final long position = super.getChannel().position();
        // Caps the request to the space left in b after off, so the copy below stays inside the
        // caller's array.
        final long availableLen = Math.min(b.length - off, len);

        if (position >= this.fileLength) {
            return -1;
        }

        // Reordered layout: [0, moovBox.offset) is the unchanged file head, [moovBox.offset,
        // mdatBox.offset) comes from moovData, then mdat and anything after it up to the old moov
        // end, then the unchanged tail. Each branch stops at its region's end, so one call never
        // spans two regions and callers must expect short reads.
        if (position < this.moovBox.offset) {
            return super.read(b, off, (int)(Math.min(availableLen, this.moovBox.offset - position)));
        } else if (position < this.mdatBox.offset) {
            final long readLen = Math.min(availableLen, this.mdatBox.offset - position);
            // moovData already holds the patched moov (and any trailing meta), so these bytes are
            // served from memory and not from the file.
            System.arraycopy(moovData, (int)(position - this.moovBox.offset), b, off, (int)readLen);
            super.getChannel().position(position + readLen);
            return (int)readLen;
        } else if (position < this.originalMoovBox.offset + this.originalMoovBox.size) {
            // The source channel's position stands for the position in the reordered stream, so
            // this region is read from the real file bytes, which sit moovBox.size earlier.
            // Afterwards the position is moved back to the reordered position plus the bytes read.
            // Example: ftyp 0..32, mdat 32..1032, moov 1032..1232 gives reordered position 232
            // mapped to file position 32.
            super.getChannel().position(position - this.moovBox.size);
            final int readLen = super.read(b, off, (int)(Math.min(availableLen, this.originalMoovBox.offset + this.originalMoovBox.size - position)));
            super.getChannel().position(position + ((readLen != -1) ? readLen : 0));
            return readLen;
        } else if (position < this.fileLength) {
            return super.read(b, off, (int)(Math.min(availableLen, this.fileLength - position)));
        } else {
            return -1;
        }
    }

    /**
     * The path is kept as a File so open() can scan it with a RandomAccessFile.
     */
    public Mp4FastStartInputStream(final String filePath) throws FileNotFoundException {
        super(filePath);
        this.file = new File(filePath);
    }

    /**
     * Parse the moov box to locate the track boxes and patch offsets in stco and co64
     * @return void
     */
    private void parseMoov() {

        this.trakBoxes = new ArrayList();
        this.mdiaBoxes = new ArrayList();
        this.stcoBoxes = new ArrayList();
        this.co64Boxes = new ArrayList();

        // moovData begins with the moov header, so child boxes start after 8 bytes, or 16 when a
        // 64-bit size follows the type.
        final long moovDataOffset = (sizeFieldLength + typeFieldLength + (this.originalMoovBox.largeSize ? largeSizeLength : 0));

        // find path trak -> mdia box
        this.findBoxPath(Box.BOX_TRAK_TYPE, Box.BOX_MDIA_TYPE, moovDataOffset, this.originalMoovBox.size - moovDataOffset, 0, this.trakBoxes);

        // collect stbl, stco and co64 boxes and patch offsets in stco and co64

        this.collectMdiaBoxes(this.mdiaBoxes);
        // Order matters: the stbl list must be filled before the stco and co64 boxes inside it can
        // be collected, and those lists must exist before patching.
        collectSampleTables();
        // Every chunk offset grows by the moov size, because in the reordered stream all data
        // after the ftyp region moves forward by that amount. Example: moov size 200 turns a chunk
        // offset of 100 into 300.
        patchStcoOffsets((int)this.moovBox.size);
        patchCo64Offsets(this.moovBox.size);
    }


    /**
     * Scan the box and keep its offset.
     * @return void
     */
    private void scanChannelBoxes() throws IOException {

        final FileChannel fc = super.getChannel();
        this.fileLength = fc.size();

        this.ftypBox = new Box();
        this.moovBox = new Box();
        this.mdatBox = new Box();
        this.originalMoovBox = new Box();

        this.scanTopLevelBoxesChannel(fc, 0, this.fileLength);

        this.validateBoxes();

        if (this.moovAfterMdat) {

            // move the moov box before mdat box.
            this.readMoovFromChannel();
            // The moov takes the place where mdat started, and mdat is pushed back by the moov
            // size.
            this.moovBox.offset = this.mdatBox.offset;
            this.mdatBox.offset += this.moovBox.size;
        }
    }

    /**
     * Scan the boxes and keep its offset.
     * @return void
     */
    private void scanFileBoxes(final RandomAccessFile raf) throws IOException {

        this.fileLength = raf.length();
        this.ftypBox = new Box();
        this.moovBox = new Box();
        this.mdatBox = new Box();
        this.originalMoovBox = new Box();

        this.scanTopLevelBoxesFile(raf, 0, this.fileLength);

        this.validateBoxes();

        if (this.moovAfterMdat) {
            // move the moov box before mdat box.
            this.readMoovFromFile(raf);
            this.moovBox.offset = this.mdatBox.offset;
            this.mdatBox.offset += this.moovBox.size;
        }
    }

    /**
     * Read the moov box from the channel to private buffer.
     * @return boolean
     */
    private boolean readMoovFromChannel() throws IOException {

        // The array size is safe to cast because validateBoxes rejects a moov larger than
        // Integer.MAX_VALUE.
        moovData = new byte[(int)this.originalMoovBox.size];
        super.getChannel().position(this.originalMoovBox.offset);
        if (super.read(this.moovData, 0, (int)this.originalMoovBox.size) != this.originalMoovBox.size) {
            return false;
        }

        // Parsing runs only after the whole moov was read; on a short read false is returned and
        // moovData is left unpatched.
        this.parseMoov();
        return true;
    }

    /**
     * Read the moov box from the file to private buffer.
     * @return boolean
     */
    private boolean readMoovFromFile(final RandomAccessFile raf) throws IOException {

        moovData = new byte[(int)this.originalMoovBox.size];
        raf.seek(this.originalMoovBox.offset);
        if (raf.read(this.moovData, 0, (int)this.originalMoovBox.size) != this.originalMoovBox.size) {
            return false;
        }

        this.parseMoov();
        return true;
    }

    /**
     * Validate the data of the ftyp/moov/mdat boxes.
     * @return void
     */
    private void validateBoxes() {

        // A box size of 0 means the box runs to the end of the file; these calls turn that into a
        // real length before the checks below.
        this.ftypBox.setSizeIfUnset(this.fileLength - this.ftypBox.offset);
        this.moovBox.setSizeIfUnset(this.fileLength - this.moovBox.offset);
        this.originalMoovBox.setSizeIfUnset(this.fileLength - this.originalMoovBox.offset);
        this.mdatBox.setSizeIfUnset(this.fileLength - this.mdatBox.offset);

        // ftyp must be present and come before both moov and mdat; any other order leaves the file
        // unsupported.
        if (this.ftypBox.valid == true &&
                this.moovBox.valid == true &&
                this.mdatBox.valid == true &&
                this.ftypBox.offset < this.moovBox.offset &&
                this.ftypBox.offset < this.mdatBox.offset) {

            this.status = FileStatus.MP4_FILE_STATUS_OK;
            if (this.moovBox.offset > this.mdatBox.offset) {
                // The moov is only moved when it is at least a header long, lies inside the file,
                // fits a Java array (moovData is indexed by int), and both moov records agree on
                // its size. Otherwise status drops back and reads pass straight through to the
                // file.
                if (this.originalMoovBox.size < sizeFieldLength + typeFieldLength
                        || this.originalMoovBox.size > this.fileLength - this.originalMoovBox.offset
                        || this.originalMoovBox.size > Integer.MAX_VALUE
                        || this.moovBox.size != this.originalMoovBox.size) {
                    this.status = FileStatus.UNSUPPROTED_FILE;
                    return;
                }
                this.moovAfterMdat = true;
            }
        }
    }

    /**
     * Read the box header.
     * @return boolean true:success, false:failed
     */
    private boolean readBoxHeader(final byte[] data, final long offset, final long availableLen, Box box) {

        // All bounds are checked before indexing, so a truncated or corrupt header returns false
        // instead of throwing.
        if (data.length <= offset) {
            return false;
        }

        if (offset < 0 || availableLen > data.length - offset) {
            return false;
        }

        if (availableLen < sizeFieldLength + typeFieldLength) {
            return false;
        }

        long boxSize = 0;
        long pos = offset;
        for (int i = 0; i < sizeFieldLength; i++) {
            boxSize = (boxSize << 8) + (data[(int)pos+i] & 0xff);
        }

        pos += sizeFieldLength;
        if (data.length <= pos) {
            return false;
        }

        int boxType = 0;
        for (int i = 0; i < typeFieldLength; i++) {
            boxType = (boxType << 8) + (data[(int)pos+i] & 0xff);
        }

        boolean largeSize = false;
        // found the box has an extended size
        if (boxSize == 1) {

            pos += typeFieldLength;
            if (availableLen - (pos - offset) < largeSizeLength) {
                return false;
            }

            long totalBoxSize = 0;
            for (int i = 0; i < largeSizeLength; i++) {
                totalBoxSize = (totalBoxSize << 8) + (data[(int)pos+i] & 0xff);
            }
            boxSize = totalBoxSize;
            largeSize = true;
        }

        final long headerLength = sizeFieldLength + typeFieldLength + (largeSize ? largeSizeLength : 0);
        // A size of 0 passes through and callers treat it as the rest of the range; other sizes
        // must cover the header and fit in availableLen.
        if (boxSize != 0 && (boxSize < headerLength || boxSize > availableLen)) {
            return false;
        }

        box.valid = true;
        box.largeSize = largeSize;
        box.offset = offset;
        box.type = boxType;
        box.size = boxSize;
        return true;
    }

    /**
     * Scan the top level boxes in the file and
     * map the offset and size of the boxes.
     * @return void
     */
    private void scanTopLevelBoxesFile(final RandomAccessFile raf, long offset, long length) throws IOException {

        final long start = offset;
        byte[] buf = new byte[sizeFieldLength + typeFieldLength];
        long totalBoxSize = 0;
        long availableLen = 0;
        long boxType = 0;
        boolean largeSize = false;

        // The loop ends when fewer than 8 bytes remain for a box header.
        while (((availableLen = start + length - offset) >= sizeFieldLength + typeFieldLength) ) {

            raf.seek(offset); // Set the position indicator to offset in the file
            raf.read(buf, 0, sizeFieldLength + typeFieldLength);

            // read box size
            totalBoxSize = 0;
            for (int i = 0; i < sizeFieldLength; i++) {
                totalBoxSize = (totalBoxSize << 8) + (buf[i] & 0xff);
            }

            // read box type
            boxType = 0;
            for (int i = 0; i < typeFieldLength; i++) {
                boxType = (boxType << 8) + (buf[sizeFieldLength+i] & 0xff);
            }

            // found the box has an extended size
            if (totalBoxSize == 1) {

                raf.seek(offset + sizeFieldLength + typeFieldLength);
                raf.read(buf, 0, largeSizeLength);

                // read the extended size
                totalBoxSize = 0;
                for (int i = 0; i < largeSizeLength; i++) {
                    totalBoxSize = (totalBoxSize << 8) + (buf[i] & 0xff);
                }
                largeSize = true;
            } else {
                largeSize = false;
            }

            // Only the first box of each type is recorded; later duplicates are ignored.
            switch ((int)boxType) {

                case Box.BOX_FTYP_TYPE:
                    if (this.ftypBox.valid == false) {
                        this.ftypBox.valid = true;
                        this.ftypBox.largeSize = largeSize;
                        this.ftypBox.type = Box.BOX_FTYP_TYPE;
                        this.ftypBox.size = totalBoxSize;
                        this.ftypBox.offset = offset;
                    }
                    break;
                case Box.BOX_MOOV_TYPE:
                    if (this.moovBox.valid == false) {
                        this.moovBox.valid = true;
                        this.moovBox.largeSize = largeSize;
                        this.moovBox.type = Box.BOX_MOOV_TYPE;
                        this.moovBox.size = totalBoxSize;
                        this.moovBox.offset = offset;

                        this.originalMoovBox.valid = true;
                        this.originalMoovBox.largeSize = largeSize;
                        this.originalMoovBox.type = Box.BOX_MOOV_TYPE;
                        this.originalMoovBox.size = totalBoxSize;
                        this.originalMoovBox.offset = offset;

                        // A meta box directly following the moov box is
                        // counted as part of the moov box.
                        if (availableLen - totalBoxSize >= sizeFieldLength + typeFieldLength) {

                            long msoffset = offset + totalBoxSize;

                            raf.seek(msoffset);
                            raf.read(buf, 0, sizeFieldLength + typeFieldLength);

                            long mdatSize = 0;
                            for (int i = 0; i < sizeFieldLength; i++) {
                                mdatSize = (mdatSize << 8) + (buf[i] & 0xff);
                            }

                            long record = 0;
                            for (int i = 0; i < typeFieldLength; i++) {
                                record = (record << 8) + (buf[sizeFieldLength+i] & 0xff);
                            }

                            // found the box with an extended size
                            if (totalBoxSize == 1) {
                                raf.seek(msoffset + sizeFieldLength + typeFieldLength);
                                raf.read(buf, 0, largeSizeLength);
                                mdatSize = 0;
                                for (int i = 0; i < largeSizeLength; i++) {
                                    mdatSize = (mdatSize << 8) + (buf[i] & 0xff);
                                }
                            }

                            if (record == Box.BOX_META_TYPE) {
                                if (mdatSize != 0) {
                                    this.moovBox.size += mdatSize;
                                    this.originalMoovBox.size += mdatSize;
                                } else {
                                    this.moovBox.size = mdatSize;
                                    this.originalMoovBox.size = mdatSize;
                                }
                                totalBoxSize = this.moovBox.size;
                            }
                        }
                    }
                    break;
                case Box.BOX_MDAT_TYPE:
                    if (this.mdatBox.valid == false) {
                        this.mdatBox.valid = true;
                        this.mdatBox.largeSize = true;
                        this.mdatBox.type = Box.BOX_MDAT_TYPE;
                        this.mdatBox.size = totalBoxSize;
                        this.mdatBox.offset = offset;
                    }
                    break;
                default:
                    break;
            }

            // If this is a zero-size box, we have reached the end of file.
            if (totalBoxSize < sizeFieldLength + typeFieldLength || totalBoxSize > availableLen) {
                break;
            }

            offset += totalBoxSize;
        }
    }

    /**
     * Scan the top level boxes in the file and
     * map the offset and size of the boxes.
     * @return void
     */
    private void scanTopLevelBoxesChannel(final FileChannel fc, long offset, long length) throws IOException {

        final long start = offset;
        // 8 bytes fit both the size and type fields and a 64-bit extended size.
        ByteBuffer buf = ByteBuffer.allocate(8);
        long totalBoxSize = 0;
        long availableLen = 0;
        long boxType = 0;
        boolean largeSize = false;

        // Same scan as scanTopLevelBoxesFile, but reading through the stream's channel.
        while (((availableLen = start + length - offset) >= sizeFieldLength + typeFieldLength) ) {

            fc.position(offset);
            ((Buffer) buf).clear();
            fc.read(buf);

            // read box size
            totalBoxSize = 0;
            for (int i = 0; i < sizeFieldLength; i++) {
                totalBoxSize = (totalBoxSize << 8) + (buf.get(i) & 0xff);
            }

            // read box type
            boxType = 0;
            for (int i = 0; i < typeFieldLength; i++) {
                boxType = (boxType << 8) + (buf.get(sizeFieldLength+i) & 0xff);
            }

            // found the box has an extended size
            if (totalBoxSize == 1) {

                fc.position(offset + sizeFieldLength + typeFieldLength);
                ((Buffer) buf).clear();
                fc.read(buf);

                // read the extended size
                totalBoxSize = 0;
                for (int i = 0; i < largeSizeLength; i++) {
                    totalBoxSize = (totalBoxSize << 8) + (buf.get(i) & 0xff);
                }
                largeSize = true;
            } else {
                largeSize = false;
            }

            switch ((int)boxType) {

                case Box.BOX_FTYP_TYPE:
                    if (this.ftypBox.valid == false) {
                        this.ftypBox.valid = true;
                        this.ftypBox.largeSize = largeSize;
                        this.ftypBox.type = Box.BOX_FTYP_TYPE;
                        this.ftypBox.size = totalBoxSize;
                        this.ftypBox.offset = offset;
                    }
                    break;
                case Box.BOX_MOOV_TYPE:
                    if (this.moovBox.valid == false) {
                        this.moovBox.valid = true;
                        this.moovBox.largeSize = largeSize;
                        this.moovBox.type = Box.BOX_MOOV_TYPE;
                        this.moovBox.size = totalBoxSize;
                        this.moovBox.offset = offset;

                        this.originalMoovBox.valid = true;
                        this.originalMoovBox.largeSize = largeSize;
                        this.originalMoovBox.type = Box.BOX_MOOV_TYPE;
                        this.originalMoovBox.size = totalBoxSize;
                        this.originalMoovBox.offset = offset;

                        // A meta box directly following the moov box is
                        // counted as part of the moov box.
                        if (availableLen - totalBoxSize >= sizeFieldLength + typeFieldLength) {

                            long msoffset = offset + totalBoxSize;

                            fc.position(msoffset);
                            ((Buffer) buf).clear();
                            fc.read(buf);

                            long mdatSize = 0;
                            for (int i = 0; i < sizeFieldLength; i++) {
                                mdatSize = (mdatSize << 8) + (buf.get(i) & 0xff);
                            }

                            long record = 0;
                            for (int i = 0; i < typeFieldLength; i++) {
                                record = (record << 8) + (buf.get(sizeFieldLength+i) & 0xff);
                            }

                            // found the box with an extended size
                            if (totalBoxSize == 1) {
                                fc.position(msoffset + sizeFieldLength + typeFieldLength);
                                ((Buffer) buf).clear();
                                fc.read(buf);
                                mdatSize = 0;
                                for (int i = 0; i < largeSizeLength; i++) {
                                    mdatSize = (mdatSize << 8) + (buf.get(i) & 0xff);
                                }
                            }

                            if (record == Box.BOX_META_TYPE) {
                                if (mdatSize != 0) {
                                    this.moovBox.size += mdatSize;
                                    this.originalMoovBox.size += mdatSize;
                                } else {
                                    this.moovBox.size = mdatSize;
                                    this.originalMoovBox.size = mdatSize;
                                }
                                totalBoxSize = this.moovBox.size;
                            }
                        }
                    }
                    break;
                case Box.BOX_MDAT_TYPE:
                    if (this.mdatBox.valid == false) {
                        this.mdatBox.valid = true;
                        this.mdatBox.largeSize = largeSize;
                        this.mdatBox.type = Box.BOX_MDAT_TYPE;
                        this.mdatBox.size = totalBoxSize;
                        this.mdatBox.offset = offset;
                    }
                    break;
                default:
                    break;
            }

            // If this is a zero-size box, we have reached the end of file.
            if (totalBoxSize < sizeFieldLength + typeFieldLength || totalBoxSize > availableLen) {
                break;
            }

            offset += totalBoxSize;
        }
    }

    /**
     * Update the file offset entries for the co64 box.
     * This is needed with moving the moov box from the last
     * to the front of the mp4 file. All the file offset entries
     * must be updated to reflect their new locations.
     * @return void
     */
    private void patchCo64Offsets(long offset) {
        long pos;
        long elements;
        long value;
        for (int i = 0; i < this.co64Boxes.size(); i++) {
            pos = ((Box)this.co64Boxes.get(i)).offset
                    + sizeFieldLength
                    + typeFieldLength
                    + versionLength
                    + flagsLength
                    + ((((Box)this.co64Boxes.get(i)).size == 1) ? largeSizeLength : 0);
            final long boxEnd = ((Box)this.co64Boxes.get(i)).offset + ((Box)this.co64Boxes.get(i)).size;
            if (pos + entryCountLength > boxEnd || boxEnd > moovData.length) {
                continue;
            }

            // read element count
            elements = 0;
            for (int k = 0; k < entryCountLength; k++) {
                elements = (elements << 8) + (moovData[(int)pos+k] & 0xff);
            }

            long entryPos = pos + entryCountLength;
            // Same bound as for stco, with 8-byte entries.
            if (elements > (boxEnd - entryPos) / co64EntryLength) {
                continue;
            }
            for (long j = 0; j < elements; j++) {
                // read the current entry.
                value = 0;
                for (long l = 0; l < co64EntryLength; l++) {
                    value = (value << 8) + (moovData[(int)(entryPos + l)] & 0xff);
                }

                // write the new entry.
                long newValue = (value + offset);
                for (long m = 0; m < co64EntryLength; m++) {
                    moovData[(int)(entryPos + m)] =
                            (byte)((((long)255 << (int)((co64EntryLength - m - 1) * 8)) & newValue)
                                    >> (int)((co64EntryLength - m - 1) * 8));
                }

                entryPos += co64EntryLength;
            }
        }
    }

    /**
     * Update the file offset entries for the stco box.
     * This is needed with moving the moov box from the last
     * to the front of the mp4 file. All the file offset entries
     * must be updated to reflect their new locations.
     * @return void
     */
    private void patchStcoOffsets(int offset) {
        long pos;
        long elements;
        long value;
        for (int i = 0; i < this.stcoBoxes.size(); i++) {
            // Entries start after the 8-byte header, 1-byte version, 3-byte flags and 4-byte entry
            // count.
            pos = ((Box)this.stcoBoxes.get(i)).offset
                    + sizeFieldLength
                    + typeFieldLength
                    + versionLength
                    + flagsLength
                    + ((((Box)this.stcoBoxes.get(i)).size == 1) ? largeSizeLength : 0);
            final long boxEnd = ((Box)this.stcoBoxes.get(i)).offset + ((Box)this.stcoBoxes.get(i)).size;
            // Box offsets here are relative to moovData, not to the file; boxes whose header or
            // end fall outside the buffer are left unpatched.
            if (pos + entryCountLength > boxEnd || boxEnd > moovData.length) {
                continue;
            }

            // read element count
            elements = 0;
            for (int k = 0; k < entryCountLength; k++) {
                elements = (elements << 8) + (moovData[(int)pos+k] & 0xff);
            }

            long entryPos = pos + entryCountLength;
            // A count larger than the entries that fit before the box end causes the box to be
            // skipped, so a corrupt count can never index past moovData.
            if (elements > (boxEnd - entryPos) / stcoEntryLength) {
                continue;
            }
            for (long j = 0; j < elements; j++) {
                // read the current entry.
                value = 0;
                for (long l = 0; l < stcoEntryLength; l++) {
                    value = (value << 8) + (moovData[(int)(entryPos + l)] & 0xff);
                }

                // write the new entry.
                long newValue = (value + offset);
                for (long m = 0; m < stcoEntryLength; m++) {
                    moovData[(int)(entryPos + m)] =
                            (byte)((((long)255 << (int)((stcoEntryLength - m - 1) * 8)) & newValue)
                                    >> (int)((stcoEntryLength - m - 1) * 8));
                }

                entryPos += stcoEntryLength;
            }
        }
    }

    /**
     * For each box of header_type, find the first child box of boxType
     * and add it to the list.
     * @return void
     */
    private void findBoxPath(int header_type, int boxType, long offset, long length, final int dataOffset, ArrayList boxes) {

        long availableLen;
        // For each box of header_type, only the first child of boxType is added; dataOffset skips
        // extra bytes after the parent's header.
        while ((availableLen = length) >= sizeFieldLength + typeFieldLength ) {

            Box box = new Box();
            if (!readBoxHeader(moovData, offset, availableLen, box)) {
                break;
            }

            // A size of 0 means the box fills the rest of the range.
            if (box.size == 0) {
                box.size = availableLen;
            }

            long maskOffset;
            long maskLen;
            if (box.type == header_type) {

                maskOffset = offset + sizeFieldLength + typeFieldLength + dataOffset;
                maskLen = box.size - (sizeFieldLength + typeFieldLength + dataOffset);
                while ((availableLen = maskLen) >= sizeFieldLength + typeFieldLength ) {

                    Box mbox = new Box();
                    if (!readBoxHeader(moovData, maskOffset, availableLen, mbox)) {
                        break;
                    }

                    if (mbox.size == 0) {
                        mbox.size = availableLen;
                    }

                    if (mbox.type == boxType) {
                        boxes.add(mbox);
                        break;
                    }

                    maskLen -= mbox.size;
                    maskOffset += mbox.size;
                }
            }

            length -= box.size;
            offset += box.size;
        }
    }

    /**
     * Collect the boxes which are type of header_type or boxType.
     * @return void
     */
    private void collectBoxes(int header_type, int boxType, long offset, long length, ArrayList stcoBoxes, ArrayList co64Boxes) {

        long availableLen;
        // Collects stco boxes into the first list and co64 boxes into the second.
        while ((availableLen = length) >= sizeFieldLength + typeFieldLength ) {

            Box box = new Box();
            if (!readBoxHeader(moovData, offset, availableLen, box)) {
                break;
            }

            if (box.size == 0) {
                box.size = availableLen;
            }

            if (box.type == header_type) {
                stcoBoxes.add(box);
            } else if (box.type == boxType) {
                co64Boxes.add(box);
            }
            length -= box.size;
            offset += box.size;
        }
    }

    /**
     * Collect the boxes which are type of stco or co64 in stbl type box.
     * @return void
     */
    private void collectSampleTables() {

        for (int i = 0; i < this.mdiaBoxes.size(); i++) {
            collectBoxes(Box.BOX_STCO_TYPE,
                    Box.BOX_CO64_TYPE,
                    ((Box)this.mdiaBoxes.get(i)).offset + sizeFieldLength + typeFieldLength + ((((Box)this.mdiaBoxes.get(i)).largeSize)?largeSizeLength:0),
                    ((Box)this.mdiaBoxes.get(i)).size - (sizeFieldLength + typeFieldLength + ((((Box)this.mdiaBoxes.get(i)).largeSize)?largeSizeLength:0)),
                    this.stcoBoxes, this.co64Boxes);
        }
    }

    /**
     * Collect the boxes which are type of stbl in minf type box of the mdia boxes.
     * @return void
     */
    private void collectMdiaBoxes(ArrayList mdiaBoxes) {
        for (int i = 0; i < this.trakBoxes.size(); i++) {
            // Inside each mdia box, finds minf and adds its first stbl child; the list passed in
            // receives the stbl boxes.
            this.findBoxPath(Box.BOX_MINF_TYPE, Box.BOX_STBL_TYPE,
                    ((Box)this.trakBoxes.get(i)).offset + sizeFieldLength + typeFieldLength + ((((Box)this.trakBoxes.get(i)).largeSize)?largeSizeLength:0),
                    ((Box)this.trakBoxes.get(i)).size - (sizeFieldLength + typeFieldLength + ((((Box)this.trakBoxes.get(i)).largeSize)?largeSizeLength:0)),
                    0,
                    mdiaBoxes);
        }
    }

    private static class Box {

        /**
         * Type codes compared with the 4-byte type field read big-endian into an int.
         */
        public static final int BOX_FTYP_TYPE = 0x66747970;
        public static final int BOX_MOOV_TYPE = 0x6d6f6f76;
        public static final int BOX_MDAT_TYPE = 0x6d646174;
        public static final int BOX_META_TYPE = 0x6d657461;
        public static final int BOX_TRAK_TYPE = 0x7472616b;
        public static final int BOX_MDIA_TYPE = 0x6d646961;
        public static final int BOX_STCO_TYPE = 0x7374636f;
        public static final int BOX_CO64_TYPE = 0x636f3634;
        public static final int BOX_MINF_TYPE = 0x6d696e66;
        public static final int BOX_STBL_TYPE = 0x7374626c;

        public boolean valid; /** @var boolean if this entry is valid */
        public boolean largeSize; /** @var boolean if this entry has large size */
        public int type;  /** @var int the type of this entry */
        public long offset; /** @var long the offset of this entry in the file */
        public long size; /** @var long the size of this entry */

        /**
         * Set zero size value to the specified value, when the box entry is valid.
         * @return void
         */
        public void setSizeIfUnset(long size) {
            // Only a valid box with size 0 is changed, so a size that is already known is kept.
            if (this.valid == true && this.size == 0) {
                this.size = size;
            }
        }
    }
}

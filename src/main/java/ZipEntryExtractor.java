/*
 * Extracts one named entry from a ZIP archive into a destination directory, running on its own
 * thread. It opens the archive file and jumps to the entry's local header using the offset from
 * the archive's entry list. It then checks the header and skips its fields, creates any parent
 * folders, and either makes a directory or writes the file's bytes by copying or inflating them.
 * Failures are printed and stored instead of thrown, so callers read getIoError and getRunError
 * once the thread has ended.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class ZipEntryExtractor extends Thread {

    private final ZipArchive archive;
    private final String entryName;
    private final String destDir;

    /**
     * Holds I/O failures apart from format failures; run clears runError on entry but never resets
     * this field.
     */
    private IOException ioError;
    private AppException runError;

    ZipEntryExtractor(ZipArchive zipArchive, String entryName, String destDir) {
        this.archive = zipArchive;
        this.entryName = entryName;
        this.destDir = destDir;
    }

    IOException getIoError() {
        return ioError;
    }

    AppException getRunError() {
        return runError;
    }

    public final void run() {
        try {
            runError = null;

            FileConnection archiveHandle = (FileConnection) Connector.open(ZipArchive.getPath(archive), Connector.READ);
            InputStream archiveInput = archiveHandle.openInputStream();

            FileItem archiveEntry = archive.getEntries().find(entryName);

            // The stream has just been opened, so skipping headerOffset bytes lands exactly on the
            // entry's local file header.
            archiveInput.skip(archiveEntry.headerOffset);
            int signature = (int) ZipArchive.readUInt32(archiveInput);
            // 0x04034B50 is the ZIP local file header signature, read as a little-endian 32-bit
            // value.
            if (signature != 0x04034B50) {
                throw new CorruptArchiveException();
            }

            // The "version needed to extract" field is read and discarded.
            ZipArchive.readUInt16(archiveInput);
            int generalBits = ZipArchive.readUInt16(archiveInput);

            // General-purpose flag bit 3 means the CRC and sizes follow the data in a data
            // descriptor.
            boolean hasDataDescriptor = (generalBits & 8) != 0;

            int method = ZipArchive.readUInt16(archiveInput);
            if (method != 0 && method != 8) {
                throw new ArchiveException("Found compression method is unsupported");
            }

            // Skips the 2-byte modification time and 2-byte modification date.
            archiveInput.skip(4);

            // CRC-32, compressed size and uncompressed size are discarded; the sizes used come
            // from the archive's entry list.
            ZipArchive.readUInt32(archiveInput);
            ZipArchive.readUInt32(archiveInput);
            ZipArchive.readUInt32(archiveInput);

            int nameLength = ZipArchive.readUInt16(archiveInput);
            int extraLength = ZipArchive.readUInt16(archiveInput);

            byte[] nameBytes = new byte[nameLength];
            archiveInput.read(nameBytes);

            archiveInput.skip(extraLength);

            // Creates each parent folder in turn; stopping before a trailing slash means
            // "a/b/c.txt" creates "a/" then "a/b/".
            for (int slash = entryName.indexOf('/'); slash != -1 && slash < entryName.length() - 1; slash = entryName.indexOf('/', slash + 1)) {
                FileConnection folder = (FileConnection) Connector.open(destDir + entryName.substring(0, slash + 1), Connector.READ_WRITE);
                if (!folder.exists()) {
                    folder.mkdir();
                }
                folder.close();
            }

            FileConnection diskHandle = (FileConnection) Connector.open(destDir + entryName, Connector.READ_WRITE);
            System.out.println("Writing " + diskHandle.getURL());
            // A name ending in "/" is a directory entry, so any existing item is removed
            // recursively and then recreated.
            if (entryName.endsWith("/")) {
                if (diskHandle.exists()) {
                    FileLister.deleteRecursive(diskHandle.getURL());
                    diskHandle.delete();
                }
                diskHandle.mkdir();
            } else {
                if (diskHandle.exists()) {
                    diskHandle.delete();
                }
                diskHandle.create();
                OutputStream diskOutput = diskHandle.openOutputStream();
                switch (archiveEntry.type) {
                    case 0: // stored
                        ZipArchive.copyBytes(archive, archiveInput, diskOutput, archiveEntry.compressedSize);
                        break;
                    case 8: // deflated
                        DeflateDecoder.inflate(archiveInput, diskOutput);
                        break;
                }
                if (hasDataDescriptor) {
                    // the data descriptor signature is optional
                    if (ZipArchive.readUInt32(archiveInput) == 0x08074B50) {
                        // If the signature matched, this reads the CRC; otherwise the value just
                        // read was the CRC, and the next two reads take the sizes.
                        ZipArchive.readUInt32(archiveInput);
                    }
                    ZipArchive.readUInt32(archiveInput);
                    ZipArchive.readUInt32(archiveInput);
                }
                diskOutput.flush();
                diskOutput.close();
            }
            diskHandle.close();

            archiveInput.close();
            archiveHandle.close();

        } catch (ArchiveException e) {
            // run cannot throw checked exceptions, so each failure is recorded for the caller.
            e.printStackTrace();
            runError = e;

        } catch (CorruptArchiveException e) {
            e.printStackTrace();
            runError = e;

        } catch (IOException e) {
            e.printStackTrace();
            ioError = e;

        } catch (DataFormatException e) {
            e.printStackTrace();
            runError = e;
        }
    }

}

/*
 * Browses and reads files through the FileConnection API. listRoots yields full file URLs,
 * listDirectory returns bare entry names that the caller joins to the directory URL, and
 * readFileBytes loads one file into memory. Every connection and stream is closed in a finally
 * block, even when the call throws.
 */
package com.lorvebex.device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileAccessAdapterImpl implements FileAccessAdapter {
    public Vector listRoots() throws Exception {
        Vector roots = new Vector();
        Enumeration e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {
            String root = (String) e.nextElement();
            roots.addElement("file:///" + root);
        }
        return roots;
    }

    public Vector listDirectory(String url) throws Exception {
        Vector result = new Vector();
        FileConnection dir = null;
        try {
            dir = (FileConnection) Connector.open(url, Connector.READ);
            Enumeration entries = dir.list();
            while (entries.hasMoreElements()) {
                String entry = (String) entries.nextElement();
                String lower = entry.toLowerCase();
                // Directories keep their trailing slash and always pass; files pass only with a
                // jpg, jpeg or png extension, matched without regard to case.
                if (entry.endsWith("/") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
                    result.addElement(entry);
                }
            }
        } finally {
            if (dir != null) {
                try { dir.close(); } catch (Exception ignore) {}
            }
        }
        return result;
    }

    public byte[] readFileBytes(String url, int maxBytes) throws Exception {
        FileConnection fc = null;
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            long size = fc.fileSize();
            // The size is checked before any read. For example, 600000 bytes against a 512000 cap
            // reports 585 KB, by integer division.
            if (size > maxBytes) {
                throw new Exception("File exceeds limit (" + (size / 1024L) + " KB)");
            }

            in = fc.openInputStream();
            // The file size only presizes the buffer; the loop still reads until end of stream,
            // and 4096 is used when the size is zero or negative.
            bos = new ByteArrayOutputStream(size > 0 ? (int) size : 4096);
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ignore) {}
            }
            if (bos != null) {
                try { bos.close(); } catch (Exception ignore) {}
            }
            if (fc != null) {
                try { fc.close(); } catch (Exception ignore) {}
            }
        }
    }
}

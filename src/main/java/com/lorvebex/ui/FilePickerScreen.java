/*
 * Lets the user browse storage roots and folders and pick an image, which is read, turned into
 * upload-ready JPEG bytes and handed to a FileCallback. The file adapter is created by class name
 * on first show, and any failure there is shown as an error. Listings run through app.runAsync,
 * each appending into a new entries vector, so a listing the user has left fills no list.
 * currentDir tracks the location: it is null for the roots list, and otherwise it is a URL that
 * entry names are appended to. Names ending in "/" count as folders; everything else counts as a
 * file.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.device.FileAccessAdapter;
import com.lorvebex.media.ImageProcessor;

import java.util.Vector;

public class FilePickerScreen extends ListScreenBase {
    public interface FileCallback {
        void onFileSelected(byte[] data);
        void onCancel();
    }

    private final AppController app;
    private final FileCallback callback;
    private FileAccessAdapter fs;
    private String currentDir = null; // null means Roots list
    private Vector entries = new Vector();

    public FilePickerScreen(AppController app, FileCallback callback) {
        this.app = app;
        this.callback = callback;
    }

    public String getTitle() { return currentDir == null ? "Select Drive" : "Gallery"; }
    public String getLeftLabel() { return "Open"; }
    public String getRightLabel() { return "Back"; }

    public void onShow() {
        if (fs == null) {
            try {
                // Any failure to load or instantiate the class, including linkage errors, is
                // caught as a Throwable and shown as an error; fs is then still null, so the next
                // onShow tries again.
                fs = (FileAccessAdapter) Class.forName("com.lorvebex.device.FileAccessAdapterImpl").newInstance();
                loadRoots();
            } catch (Throwable t) {
                app.showCanvasError("Gallery", "File Access Not Available.");
            }
        }
    }

    private void loadRoots() {
        currentDir = null;
        // The list is replaced and the scroll reset synchronously, before the background work
        // starts, so the old entries are never shown under the new title while the worker fills
        // the new vector.
        final Vector into = entries = new Vector();
        resetScroll();
        app.setLoading("Reading drives...");
        app.runAsync(new Runnable() {
            public void run() {
                try {
                    Vector roots = fs.listRoots();
                    for (int i = 0; i < roots.size(); i++) into.addElement(roots.elementAt(i));
                } catch (Exception e) {
                    app.showToast("Cannot list storage: " + e.getMessage());
                } finally {
                    app.setLoading(null);
                }
            }
        });
    }

    private void loadDir(final String url) {
        currentDir = url;
        final Vector into = entries = new Vector();
        resetScroll();
        app.setLoading("Opening folder...");
        app.runAsync(new Runnable() {
            public void run() {
                try {
                    Vector items = fs.listDirectory(url);
                    for (int i = 0; i < items.size(); i++) into.addElement(items.elementAt(i));
                } catch (Exception e) {
                    app.showToast("Error: " + e.getMessage());
                } finally {
                    app.setLoading(null);
                }
            }
        });
    }

    protected int getItemCount() { return entries.size(); }
    protected String getItemTitle(int index) { return (String) entries.elementAt(index); }
    protected String getItemSubtitle(int index) { 
        String item = (String) entries.elementAt(index);
        return item.endsWith("/") ? "Folder" : "Image File"; 
    }
    protected String getEmptyText() { return "No JPEG/PNG images found."; }

    protected void onItemSelected(int index) {
        String item = (String) entries.elementAt(index);
        if (currentDir != null && !item.endsWith("/")) {
            // Selected a file: load byte data
            final String fileUrl = currentDir + item;
            app.setLoading("Compressing image...");
            app.runAsync(new Runnable() {
                public void run() {
                    try {
                        // Reads at most 4 * 1024 * 1024 = 4,194,304 bytes. The loading state is
                        // cleared on both the success and the failure path; on success it is
                        // cleared before the callback runs.
                        byte[] raw = fs.readFileBytes(fileUrl, 4 * 1024 * 1024); // 4MB limit
                        byte[] jpeg = ImageProcessor.prepareJpegForUpload(raw, 640);
                        app.setLoading(null);
                        callback.onFileSelected(jpeg);
                    } catch (Throwable t) {
                        app.setLoading(null);
                        app.showCanvasError("Image Error", t.getMessage());
                    }
                }
            });
        } else {
            // Selected a folder or root drive
            String nextDir = currentDir == null ? item : currentDir + item;
            loadDir(nextDir);
        }
    }

    public void onLeftSoftkey() {
        // Guarded because selectedIndex has no matching entry while the list is empty, for example
        // during loading.
        if (entries.size() > 0) onItemSelected(selectedIndex);
    }

    public void onRightSoftkey() {
        if (currentDir != null) {
            // Back from any depth goes straight to the roots list, not to the parent folder; only
            // Back at the roots level cancels through the callback.
            loadRoots(); // Skip all folder hierarchies immediately back to Roots!
        } else {
            callback.onCancel();
        }
    }
}

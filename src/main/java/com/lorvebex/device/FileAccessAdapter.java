/*
 * Contract for listing file roots and directories and reading one file whole under a byte cap.
 */
package com.lorvebex.device;

import java.util.Vector;

public interface FileAccessAdapter {
    Vector listRoots() throws Exception;
    Vector listDirectory(String url) throws Exception;
    byte[] readFileBytes(String url, int maxBytes) throws Exception;
}

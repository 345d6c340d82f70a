// Stand-in for the old Dropbox SDK (not served here): files are stored under a local folder that
// stands for the Dropbox account.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    public static File ROOT = new File(System.getProperty("java.io.tmpdir"), "dropbox-stand-in");

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * parentRev and listener are ignored in this stub, whereas the Dropbox SDK sends parentRev to
     * the server for conflict handling and reports upload progress to the listener.
     */
    public Entry putFile(String path, InputStream in, long length, String parentRev,
            ProgressListener listener) throws IOException {
        if (!session.isLinked()) {
            throw new IllegalStateException("Session is not linked");
        }
        File target = new File(ROOT, path);
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        long written = 0;
        byte[] buffer = new byte[8192];
        try (OutputStream out = new FileOutputStream(target)) {
            while (written < length) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - written));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                sha1.update(buffer, 0, n);
                written += n;
            }
        }
        Entry entry = new Entry();
        entry.rev = HexFormat.of().formatHex(sha1.digest());
        entry.path = path;
        entry.bytes = written;
        return entry;
    }

    public static class Entry {
        public String rev;
        public String path;
        public long bytes;
    }
}

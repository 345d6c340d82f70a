// Stand-in for the old Dropbox SDK (not served here): upload progress callback (callers pass null).
package com.dropbox.client2;

public abstract class ProgressListener {
}

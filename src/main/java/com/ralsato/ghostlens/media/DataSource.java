/*
 * Gives one way to open a media input, whether it is a file path or a Uri, for extractors,
 * metadata readers and plain streams. Factory picks the implementation from the type of the given
 * object. Each setDataSource first tries the platform's own path or Uri overload. If that throws,
 * it retries with the descriptor of a FileInputStream, which is closed right after the call.
 * UriSource resolves a filesystem path on first request and caches it.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.util.PathUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    String getPath();

    InputStream openStream();

    void setDataSource(MediaExtractor mediaExtractor) throws IOException;

    void setDataSource(MediaMetadataRetriever mediaMetadataRetriever) throws IOException;

    public final class Factory {
        /**
         * Any object that is neither a String nor a Uri gives null, so callers must check the
         * result.
         */
        public static DataSource create(Object source) {
            if (source instanceof String) {
                return new FileSource((String) source);
            } else if (source instanceof Uri) {
                return new UriSource((Uri) source);
            } else {
                return null;
            }
        }
    }

    public final class UriSource implements DataSource {
        private String path;
        private Uri uri;

        public UriSource(Uri uri) {
            this.path = null;
            this.uri = uri;
        }

        /**
         * Only Uris with no scheme or the file scheme are opened directly. Other schemes, and any
         * open failure, give null, and the caller then rethrows its first error.
         */
        private FileInputStream openFileStream() {
            String scheme = this.uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                try {
                    return new FileInputStream(this.uri.getPath());
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        public final String getPath() {
            // The lookup runs once. When no path resolves, the Uri text is cached instead, and
            // later calls return it without retrying.
            if (this.path == null) {
                this.path = PathUtils.getPath(BaseApplication.getContext(), this.uri);
                if (this.path == null) {
                    Crashlytics.log(Log.ERROR, "UriSource", "Can not get path from " + this.uri);
                    this.path = this.uri.toString();
                }
            }
            return this.path;
        }

        @Override
        public final void setDataSource(MediaExtractor extractor) throws IOException {
            try {
                extractor.setDataSource(BaseApplication.getContext(), this.uri, null);
            } catch (IOException e) {
                FileInputStream fis = openFileStream();
                if (fis == null) {
                    Crashlytics.log(Log.ERROR, "UriSource", "MediaExtractor.setDataSource failed. " + this.uri);
                    throw e;
                }
                try {
                    extractor.setDataSource(fis.getFD());
                } finally {
                    // The stream is closed even when the descriptor call throws.
                    fis.close();
                }
            }
        }

        @Override
        public final void setDataSource(MediaMetadataRetriever retriever) throws IOException {
            try {
                retriever.setDataSource(BaseApplication.getContext(), this.uri);
            } catch (Exception e) {
                FileInputStream fis = openFileStream();
                if (fis == null) {
                    Crashlytics.log(Log.ERROR, "UriSource", "MediaMetadataRetriever.setDataSource failed. " + this.uri);
                    throw e;
                }
                try {
                    retriever.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            }
        }

        @Override
        public final InputStream openStream() {
            try {
                return BaseApplication.getContext().getContentResolver().openInputStream(this.uri);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "UriSource", "openInputStream failed from " + this.uri);
                Crashlytics.logException(e);
                return null;
            }
        }

        @Override
        public final String toString() {
            return this.uri.toString();
        }
    }

    public final class FileSource implements DataSource {
        private String path;

        public FileSource(String path) {
            this.path = path;
        }

        /**
         * Returns null instead of throwing when the file cannot be opened. Both fallbacks and
         * openStream rely on this.
         */
        private FileInputStream openFileStream() {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(this.path);
            } catch (Exception e) {
            }
            return fis;
        }

        @Override
        public final String getPath() {
            return this.path;
        }

        @Override
        public final void setDataSource(MediaExtractor extractor) throws IOException {
            try {
                extractor.setDataSource(this.path);
            } catch (IOException e) {
                FileInputStream fis = openFileStream();
                if (fis == null) {
                    Crashlytics.log(Log.ERROR, "FileSource", "MediaExtractor.setDataSource failed.");
                    throw e;
                }
                try {
                    extractor.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            }
        }

        @Override
        public final void setDataSource(MediaMetadataRetriever retriever) throws IOException {
            try {
                retriever.setDataSource(this.path);
            } catch (Exception e) {
                FileInputStream fis = openFileStream();
                if (fis == null) {
                    Crashlytics.log(Log.ERROR, "FileSource", "MediaMetadataRetriever.setDataSource failed.");
                    throw e;
                }
                try {
                    retriever.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            }
        }

        @Override
        public final InputStream openStream() {
            return openFileStream();
        }

        @Override
        public final String toString() {
            return this.path;
        }
    }
}

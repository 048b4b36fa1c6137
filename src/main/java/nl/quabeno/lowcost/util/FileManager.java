package nl.quabeno.lowcost.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import nl.quabeno.lowcost.ChaserSession;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FileManager {

    static final String LOG_TAG = "FileManager";

    private static final int MAX_SESSIONS = 20;
    private static FileManager mFileManager;
    private Context mContext;

    private FileManager(Context context) {
        super();
        mContext = context;
    }

    /**
     * The first context passed is kept for the life of the process. Contexts passed on later calls
     * are ignored.
     */
    public static final FileManager getInstance(Context context) {
        if (mFileManager == null) {
            mFileManager = new FileManager(context);
        }
        return mFileManager;
    }

    /**
     * Get a set of all ChaserSession files and delete the files above the max session range
     * Files are sorted from newest to oldest, so the session files exist to go back to the
     * stored MAX_SESSIONS amount of sessions
     *
     * @return the files which have been retrieved
     */
    public Collection<File> getChaserSessionFiles() {
        synchronized (this) {
            File searchDirectory = SearchHelper.getSessionDir(mContext);
            File[] searchFiles = searchDirectory.listFiles();
            Collection<File> foundSessions;

            // Sorts newest first by last-modified time, so index 0 is the most recent session
            // file.
            Arrays.sort(searchFiles, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return f2.lastModified() > f1.lastModified() ? 1
                            : (f2.lastModified() < f1.lastModified() ? -1 : 0);
                }
            });
            foundSessions = new LinkedList<>();

            // Keeps the first MAX_SESSIONS (20) files and deletes the rest. For example, 23 files
            // return 20, and the 3 oldest are removed from disk.
            for (int i = 0; i < searchFiles.length; i++) {
                if (i < MAX_SESSIONS) {
                    foundSessions.add(searchFiles[i]);
                } else {
                    searchFiles[i].delete();
                }
            }
            return foundSessions;
        }
    }

    /**
     * Save the given ChaserSession to the session directory
     * Old sessions are overwritten if they are identical to the input session
     *
     * @param session the ChaserSession to store
     */
    public synchronized void saveChaserSession(ChaserSession session) {
        try {
            Serializer serializer = new Persister();
            // This call also prunes files beyond the newest 20 before any comparison is made.
            Iterator<File> iterator = getChaserSessionFiles().iterator();

            // Loop through sessions
            while (iterator.hasNext()) {
                File file = iterator.next();
                // Each stored file is read back and compared with equals(). A matching file is
                // deleted even if its session ID differs, so the write below replaces it. A file
                // that fails to parse is passed over, so the save still goes on.
                try {
                    if (serializer.read(ChaserSession.class, file).equals(session)) {
                        file.delete();
                        Log.d(LOG_TAG, "Deleted previous file");
                    }
                } catch (Exception e) {
                    // Left in place; the history screen deletes it when it fails there too.
                }
            }
            File searchDirectory = SearchHelper.getSessionDir(mContext);
            // The file is named after the session ID, so saving a session with an existing ID
            // overwrites that file.
            File searchFile = new File(
                    searchDirectory.getAbsolutePath() +
                            File.separator +
                            session.getSessionID() + ".xml");
            serializer.write(session, searchFile);

        } catch (Exception e) {
            // Every failure, whether in reading, deleting or writing, ends up here. It is only
            // reported to analytics, and the session may be left unsaved.
            AnalyticsHelper.logError(mContext, "Unknown exception in ChaserSession.save()");
        }

    }
}

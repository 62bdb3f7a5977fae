/*
 * Stores a Partners object, a current partner id plus a list of partner ids, as a small JSON file
 * in the public DCIM directory under a name taken from a string resource. partnersFile finds the
 * file and creates it if missing. partnersFromFile reads it through readJsonStream, and
 * partnersToFile writes through writeJsonStream into a ".tmp" sibling that is then renamed over
 * the original. The stored shape is {"partners":{"current":"id","list":["id",...]}}. I/O and parse
 * errors are logged or printed instead of thrown: reads yield whatever was parsed before the
 * error, and writes report failure with false.
 */
package com.torsalia.urbani.utils;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.model.Partners;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class JsonUtils {

    /** get json file to write/read
     * @return file or null when there are some problems with location */
    public static File partnersFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File file = null;
        if (dir != null) {
            boolean created = dir.mkdirs();
            Logger.d("Dir %s created: %s", dir.getAbsolutePath(), created);
            // The file name comes from the file_provider_name string resource, so changing that
            // resource moves the stored data to a new, empty file.
            file = new File(dir, Application.getContext().getString(R.string.file_provider_name));
            if (file.exists()) {
                Logger.d(Application.getContext().getString(R.string.file_provider_name) + " exists.");
            }
            else {
                Logger.d(Application.getContext().getString(R.string.file_provider_name) + " does not exist.");
                try {
                    // Both the reader and the writer skip the file when it does not exist, so it
                    // is created here. If creation fails, the error is printed and a file object
                    // that does not exist on disk is still returned.
                    file.createNewFile();
                    Logger.d(Application.getContext().getString(R.string.file_provider_name) + " created.");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Logger.d("file=%s", file);

        }
        return file;
    }

    /** read partners from json file
     * @return structure */
    @NonNull
    public static Partners partnersFromFile() {
        // The method starts from an empty Partners so that callers always get an object. A freshly
        // created empty file makes beginObject fail; that IOException is caught inside
        // readJsonStream, so the result stays empty.
        Partners partners = new Partners();
        File file = partnersFile();
        Logger.d("partnersFromFile=%s", file);
        if (file != null && file.exists()) {
            try {
                // reader.close() in readJsonStream also closes this stream through the
                // InputStreamReader wrapped around it.
                FileInputStream stream = new FileInputStream(file);
                readJsonStream(stream, partners);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return partners;
    }

    /** read object from json
     * @param stream - input steam
     * @param partners - structure
     * @throws IOException */
    public static void readJsonStream(InputStream stream, Partners partners) throws IOException {
        Logger.d("readJsonStream=%s", stream);
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
            try {
                // Only the top-level "partners" object is read, and any other key is skipped
                // whole. Inside it, "current" sets the current id, "list" adds each string in
                // order, and other keys are skipped. For example,
                // {"partners":{"current":"a","list":["a","b"],"x":0},"v":1} gives current "a" and
                // ids a then b.
                reader.beginObject();
                while (reader.hasNext()) {

                    String name = reader.nextName();
                    Logger.d("1name=%s", name);
                    if (name.equals("partners")) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            Logger.d("2name=%s", name);
                            if (name.equals("current")) {
                                String id = reader.nextString();
                                Logger.d("%s=%s", name, id);
                                partners.setCurrentId(id);
                            }
                            else
                            if (name.equals("list")) {
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    String id = reader.nextString();
                                    Logger.d("%s=%s", name, id);
                                    partners.addPartnerId(id);
                                }
                                reader.endArray();
                            }
                            else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                    else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                reader.close();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /** writing structure to file
     * @param partners - data
     * @return true, if all was done or false in other case */
    public static boolean partnersToFile(Partners partners) {
        File file = partnersFile();
        if (file != null && file.exists()) {
            // Writing to a ".tmp" sibling and renaming it means a failed write leaves the previous
            // file untouched. The result of the rename becomes the return value.
            File tmp = new File(file.getPath() + ".tmp");
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(tmp);
                writeJsonStream(stream, partners);
                // writeJsonStream's writer.close() has already closed the stream. Nulling it keeps
                // the finally block from closing it again and from deleting tmp before the rename.
                stream = null;
                return tmp.renameTo(file);
            } catch (IOException e) {
                Logger.d(e);
            } finally {
                // stream is non-null here only when writeJsonStream threw; the partial tmp file is
                // then closed and deleted.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                    tmp.delete();
                }
            }
        }
        return false;
    }

    /** writing structure to stream
     * @param out - stream
     * @param partners - data
     * @throws IOException */
    public static void writeJsonStream(OutputStream out, Partners partners) throws IOException {
        String current = partners.getCurrentId();
        // Each entry is cast to String when written, so any other element type would throw
        // ClassCastException.
        Object[] entries = partners.getPartnersId();
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.beginObject();

        writer.name("partners"); writer.beginObject();
        // An empty or null current id is omitted, and an empty id list is omitted too. For
        // example, no current id and no ids write {"partners":{}}, which reads back as an empty
        // Partners.
        if (!TextUtils.isEmpty(current)) {
            writer.name("current").value(current);
        }
        if (entries.length > 0) {
            writer.name("list");
            writer.beginArray();
            for (int i = 0; i < entries.length; i++) {
                    writer.value((String) entries[i]);
            }
            writer.endArray();
        }
        writer.endObject();
        writer.endObject();
        // Closing the writer flushes the JSON and closes the OutputStream passed in.
        writer.close();
    }
}

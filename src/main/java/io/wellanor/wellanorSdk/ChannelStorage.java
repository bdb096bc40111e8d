/*
 * Caches channels on disk, one file per channel id, in the app's private "channels" directory.
 * Each file holds a Java-serialized String whose text is the channel's JSON. That JSON is written
 * with ChannelSerializer and read back with ChannelDeserializer, so the two adapters must stay
 * compatible.
 */
package io.wellanor.wellanorSdk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

final class ChannelStorage {
    private Context context;

    public ChannelStorage(Context context) {
        this.context = context;
    }

    private File getChannelFile(String channelId) {
        // Mode 0 is Context.MODE_PRIVATE, and getDir creates the directory when it does not exist
        // yet. The channel id is used directly as the file name.
        File dir = this.context.getDir("channels", 0);
        return new File(dir, channelId);
    }

    /**
     * Returns null when the file is missing, unreadable or does not parse, because every exception
     * is swallowed.
     */
    public final WellaNorChannel loadChannel(String channelId) {
        Gson gson = new GsonBuilder().registerTypeAdapter(WellaNorChannel.class, new WellaNorChannel.ChannelDeserializer()).create();
        WellaNorChannel channel = null;
        try (FileInputStream fileInputStream = new FileInputStream(getChannelFile(channelId))) {
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            channel = gson.fromJson((String) objectInputStream.readObject(), WellaNorChannel.class);
            objectInputStream.close();
        } catch (Exception e) {}
        return channel;
    }

    public final void saveChannels(List<WellaNorChannel> channels) throws IOException {
        // A channel that fails to save does not stop the others; the first failure is thrown at
        // the end.
        IOException failure = null;
        for (WellaNorChannel channel : channels) {
            Gson gson = new GsonBuilder().registerTypeAdapter(WellaNorChannel.class, new WellaNorChannel.ChannelSerializer()).create();
            // Opening the stream truncates any earlier file for the same id, so the newest save
            // wins.
            try (FileOutputStream fileOutputStream = new FileOutputStream(getChannelFile(channel.id))) {
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(gson.toJson(channel));
                // Closing the object stream flushes its buffered data into the file; the try block
                // still closes the file stream if writing throws first.
                objectOutputStream.close();
            } catch (IOException e) {
                if (failure == null) failure = e;
            }
        }
        if (failure != null) throw failure;
    }
}

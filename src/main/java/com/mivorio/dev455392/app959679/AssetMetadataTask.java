package com.mivorio.dev455392.app959679;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Reads the ID3 tags (artist, album, year) of an asset track, opened uncompressed. */
public class AssetMetadataTask extends AsyncLoadTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor fd) throws LoadException {
        try (InputStream in = fd.createInputStream()) {
            return readTags(in);
        } catch (IOException e) {
            throw new LoadException(String.valueOf(e.getMessage()), ERROR_IO);
        }
    }

    /** The ID3v2 tags at the start of an MP3 stream; a stream without them has no tags. */
    static TrackInfo readTags(InputStream stream) throws IOException {
        TrackInfo info = new TrackInfo();
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        try {
            in.readFully(header);
        } catch (EOFException tooShort) {
            return info;
        }
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3')
            return info;
        int version = header[3];
        byte[] tag = new byte[syncsafe(header, 6)];
        in.readFully(tag);
        int idLength = version == 2 ? 3 : 4;
        for (int pos = 0; pos + 2 * idLength <= tag.length && tag[pos] != 0; ) {
            String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
            int size = version == 2 ? (tag[pos + 3] & 0xff) << 16 | (tag[pos + 4] & 0xff) << 8 | (tag[pos + 5] & 0xff)
                    : version == 4 ? syncsafe(tag, pos + 4) : (tag[pos + 4] & 0xff) << 24 | (tag[pos + 5] & 0xff) << 16 | (tag[pos + 6] & 0xff) << 8 | (tag[pos + 7] & 0xff);
            int start = pos + (version == 2 ? 6 : 10);
            if (size <= 0 || start + size > tag.length)
                break;
            String text = id.startsWith("T") ? text(tag, start, size) : null;
            if (id.equals("TPE1") || id.equals("TP1"))
                info.artist = text;
            else if (id.equals("TALB") || id.equals("TAL"))
                info.album = text;
            else if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE"))
                info.year = text;
            pos = start + size;
        }
        return info;
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static String text(byte[] b, int start, int size) {
        Charset[] encodings = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        int encoding = b[start];
        Charset charset = encoding >= 0 && encoding < 4 ? encodings[encoding] : StandardCharsets.ISO_8859_1;
        return new String(b, start + 1, size - 1, charset).replace("\u0000", "").trim();
    }

    @Override
    protected void onLoaded(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    @Override
    protected void onFailed(String text, int code) {
        callback.onError(text, code);
    }
}

/*
 * Lists the supported output formats; each extension is its lowercased name.
 */
package jn.jmobilemediaapp.musicplayer.tone.converter.format;

public enum AudioFormat {
    AAC, MP3, M4A, WMA, WAV, FLAC;

    public String getExtension() {
        return this.name().toLowerCase();
    }
}

package com.dorvavik.florobeat.download

import com.dorvavik.florobeat.data.DebugLog
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.artworkAt
import java.io.File
import okhttp3.Request
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.TagOptionSingleton
import org.jaudiotagger.tag.flac.FlacTag
import org.jaudiotagger.tag.id3.valuepair.ImageFormats
import org.jaudiotagger.tag.images.ArtworkFactory
import org.jaudiotagger.tag.reference.PictureTypes

/** Writes a track's title, artist, album, cover and lyrics into its downloaded file. */
object MediaTagger {
    private const val ARTWORK_PX = 1200

    /** The cover to embed, fetched when the tags are written. */
    data class Artwork(val url: String)

    fun artworkFor(track: Song): Artwork? = track.artworkAt(ARTWORK_PX)?.let(::Artwork)

    /** Tags [file]; a container without tags, or a failure, leaves the audio as it is. */
    fun write(file: File, track: Song, artwork: Artwork?, lyrics: LyricsTag.Embeddable?) {
        runCatching {
            // No java.awt on Android: pictures are taken as bytes, never decoded.
            TagOptionSingleton.getInstance().isAndroid = true
            val audio = AudioFileIO.read(file)
            val tag = audio.tagOrCreateAndSetDefault
            tag.setField(FieldKey.TITLE, track.title)
            tag.setField(FieldKey.ARTIST, track.artist)
            track.albumName?.let { tag.setField(FieldKey.ALBUM, it) }
            lyrics?.let { tag.setField(FieldKey.LYRICS, it.lrc) }
            val cover = artwork?.let { a ->
                runCatching { Innertube.http.newCall(Request.Builder().url(a.url).build()).execute().use { if (it.isSuccessful) it.body.bytes() else null } }.getOrNull()
            }
            if (cover != null) {
                val mime = ImageFormats.getMimeTypeForBinarySignature(cover)
                // FLAC's picture block would decode the image for its size; it is given as bytes.
                if (tag is FlacTag) tag.setField(tag.createArtworkField(cover, PictureTypes.DEFAULT_ID, mime, "", 0, 0, 0, 0))
                else tag.setField(ArtworkFactory.getNew().apply { binaryData = cover; mimeType = mime; pictureType = PictureTypes.DEFAULT_ID })
            }
            audio.commit()
        }.onFailure { DebugLog.w("FloroBeat", "tags not written to ${file.name}: ${it.message}") }
    }
}

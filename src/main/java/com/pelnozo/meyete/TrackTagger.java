package com.pelnozo.meyete;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;

// Verilen bir dosyaya metadata yazan işlemleri yapıyoruz
public class TrackTagger {
    private Context context; // Kaynaklardan gelen String vb şeyleri almak için
    private File file; // Hedef dosya
    private VideoItem track; // Şarkı (metadatalar buradan çekilecek)
    private boolean embedArtwork;

    /**
     * Fails right away if the target file does not exist, so writeTags can assume a file at
     * construction time.
     */
    public TrackTagger(VideoItem track, File file, Context context, boolean embedArtwork) throws Exception {
        this.track = track;
        this.file = file;
        this.context = context;
        this.embedArtwork = embedArtwork;

        if (!file.exists())
            throw new Exception(ResourceStrings.getString(context, R.string.exception_file_doesnt_exists));
    }


    // Dosyaya metadata yaz
    public void writeTags() {
        // Geçici dosyanın yolunu belirle
        File examplePathFile = new File(file.getParent());
        // The temporary name is the parent path plus the file_tmp_dir_tagger text plus the
        // original name.
        File modifiedFile = new File(examplePathFile.getAbsolutePath() + ResourceStrings.getString(context,R.string.file_tmp_dir_tagger) + file.getName());
        try {


            // Güvenli olması için önce indirilen dosyayı taşı
            if (file.exists() && file.renameTo(modifiedFile)) {
                // Audio dosyasını oluştur
                com.mpatric.mp3agic.Mp3File mp3File = new com.mpatric.mp3agic.Mp3File(modifiedFile);
                if (mp3File.hasId3v1Tag()) {
                    // Varsa sil
                    mp3File.removeId3v1Tag();
                }
                com.mpatric.mp3agic.ID3v2 tag;
                if (mp3File.hasId3v2Tag())
                    tag = mp3File.getId3v2Tag();
                else {
                    // Yoksa bir tane oluştur
                    tag = new com.mpatric.mp3agic.ID3v24Tag();
                    mp3File.setId3v2Tag(tag);
                }


                // When this call returns 1, the title is split on dash_string: the second part
                // goes to the title and the first to the artist. Otherwise, the whole title goes to
                // the title with an empty artist.
                if (org.apache.commons.lang3.StringUtils.countMatches(track.title, ResourceStrings.getString(context, R.string.dash_string)) == 1) {
                    String[] v = track.title.split(ResourceStrings.getString(context,R.string.dash_string));
                    tag.setTitle(v[1]);
                    tag.setArtist(v[0]);
                } else {
                    tag.setTitle(track.title);
                    tag.setArtist(ResourceStrings.emptyString());
                }


                // Metadata resmini kaydet
                if (embedArtwork) {
                    try {
                        // Fotoğrafın embed edilme işlemi
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 80 has no effect. Artwork failures
                        // are logged and tagging continues without it.
                        RequestQueueHolder.getInstance(context).load(track.thumbnailUrl).get().compress(Bitmap.CompressFormat.PNG, 80, stream);
                        tag.setAlbumImage(stream.toByteArray(), ResourceStrings.getString(context, R.string.tagger_image_png));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The tagged result is written back under the original path, then the temporary
                // copy is deleted.
                mp3File.save(file.getAbsolutePath());
                modifiedFile.delete();
            }
            // Eğer bir hata meydana geldiyse dosyayı eski haline koy
        } catch (Exception e) {
            // On failure, the temporary file is renamed back so the original path exists again.
            if (modifiedFile.exists())
                modifiedFile.renameTo(file);
            e.printStackTrace();
        }
    }
}

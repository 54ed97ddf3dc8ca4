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
    public TrackTagger(VideoItem w, File t, Context c, boolean emb) throws Exception {
        this.track = w;
        this.file = t;
        this.context = c;
        this.embedArtwork = emb;

        if (!file.exists())
            throw new Exception(StringResources.getString(c, R.string.exception_file_doesnt_exists));
    }


    // Dosyaya metadata yaz
    public void writeTags() {
        // Geçici dosyanın yolunu belirle
        File examplePathFile = new File(file.getParent());
        // The temporary name is the parent path plus the file_tmp_dir_tagger text plus the
        // original name.
        File modifiedFile = new File(examplePathFile.getAbsolutePath() + StringResources.getString(context,R.string.file_tmp_dir_tagger) + file.getName());
        try {


            // Güvenli olması için önce indirilen dosyayı taşı
            if (file.exists() && file.renameTo(modifiedFile)) {
                // Audio dosyasını oluştur
                com.a.a.u t = new com.a.a.u(modifiedFile);
                if (t.c()) {
                    // Varsa sil
                    t.d();
                }
                com.a.a.i tag;
                if (t.e())
                    tag = t.f();
                else {
                    // Yoksa bir tane oluştur
                    tag = new com.a.a.m();
                    t.a(tag);
                }


                // When this call returns 1, the title is split on dash_string: the second part
                // goes to b and the first to a. Otherwise, the whole title goes to b with an empty
                // a.
                if (org.a.a.a.d.a(track.title, StringResources.getString(context, R.string.dash_string)) == 1) {
                    String[] v = track.title.split(StringResources.getString(context,R.string.dash_string));
                    String v1 = v[1];
                    String v2 = v[0];
                    tag.b(v1);
                    tag.a(v2);
                } else {
                    tag.b(track.title);
                    tag.a(StringResources.emptyString());
                }


                // Metadata resmini kaydet
                if (embedArtwork) {
                    try {
                        // Fotoğrafın embed edilme işlemi
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 80 has no effect. Artwork failures
                        // are logged and tagging continues without it.
                        RequestQueueHolder.getInstance(context).load(track.thumbnailUrl).getBitmap().compress(Bitmap.CompressFormat.PNG, 80, stream);
                        tag.a(stream.toByteArray(), StringResources.getString(context, R.string.tagger_image_png));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The tagged result is written back under the original path, then the temporary
                // copy is deleted.
                t.a(file.getAbsolutePath());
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

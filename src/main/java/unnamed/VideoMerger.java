/*
 * Joins MP4 clips into one file with mp4parser. A one-item list is simply renamed to the target.
 * Longer lists are parsed, and their sound and video tracks are appended in list order into one
 * audio and one video track. The result is written to fileName, and every input file is then
 * deleted.
 */
package unnamed;

import android.text.TextUtils;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoMerger {
   static final long[] TRANSFORM_MATRIX = new long[]{0, -1, 1, 0, 0, 0, 1, 0, 0};

   public static boolean mergeVideos(List<String> mp4s, String fileName) {
      // A null or empty list, or a blank target name, fails without touching any file.
      if (mp4s == null || mp4s.size() <= 0 || TextUtils.isEmpty(fileName)) {
         return false;
      } else if (mp4s.size() == 1) {
         return FileUtil.renameFile(new File(mp4s.get(0)), fileName);
      } else {
         try {
            List<Movie> movies = new ArrayList<>();
            for (String videoPathStr : mp4s) {
               File videoPath = new File(videoPathStr);
               // Missing inputs are skipped, so the merge covers only clips present on disk.
               if (videoPath.exists()) {
                  movies.add(MovieCreator.build(videoPathStr));
               }
            }
            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();
            for (Movie movie : movies) {
               for (Track track : movie.getTracks()) {
                  // Example: clips a and b, each with "soun" and "vide" tracks, give audioTracks
                  // [a, b] and videoTracks [a, b]; tracks with any other handler are dropped.
                  if ("soun".equals(track.getHandler())) {
                     audioTracks.add(track);
                  }
                  if ("vide".equals(track.getHandler())) {
                     videoTracks.add(track);
                  }
               }
            }
            Movie result = new Movie();
            // Audio is added before video; a kind with no tracks is left out.
            if (!audioTracks.isEmpty()) {
               result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (!videoTracks.isEmpty()) {
               result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }
            Container out = new DefaultMp4Builder().build(result);
            FileChannel fc = new RandomAccessFile(fileName, "rw").getChannel();
            try {
               out.writeContainer(fc);
            } finally {
               fc.close();
            }
            // Inputs are deleted only after the output is written; an exception before this point
            // keeps them and returns false.
            for (String videoPathStr : mp4s) {
               File file = new File(videoPathStr);
               if (file.exists()) {
                  file.delete();
               }
            }
            return true;
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }
      }
   }
}

/*
 * Manages one MIDP media Player at a time. play reads a whole sound resource into memory, picks a
 * content type from the file extension and prepares the player to loop forever. start, stop,
 * setLoopCount and setVolume then act on that player. play stops and releases any earlier player
 * first, and release frees the player and pauses briefly.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
   private Player player;
   private VolumeControl volumeControl;
   /**
    * Starts at 100 but only takes effect when setVolume runs, not when play creates a player.
    */
   private byte volume;
   public String currentSource;

   public SoundPlayer() {
      this.volume = 100;
   }

   public final void play(String source) {
      try {
         if(this.player != null) {
            this.stop();
            this.release();
         }

         byte[] data;
         if(DebugFlags.useEncryptedAudio) {
            // Uses ImageLoader.readEncrypted with DebugFlags.audioKey when
            // DebugFlags.useEncryptedAudio is set, otherwise plain bytes; a null result returns
            // and leaves no player.
            data = ImageLoader.readEncrypted(source, DebugFlags.audioKey);
         } else {
            data = ArrayUtil.readBytes(source);
         }

         if(data == null) {
            return;
         }

         ByteArrayInputStream stream = new ByteArrayInputStream(data);
         this.currentSource = source;
         // Extensions are matched without regard to case: .mid, .wav and .amr map to MIDI, WAV and
         // AMR.
         if(source.toLowerCase().endsWith(".mid")) {
            this.player = Manager.createPlayer(stream, "audio/midi");
         } else if(source.toLowerCase().endsWith(".wav")) {
            this.player = Manager.createPlayer(stream, "audio/x-wav");
         } else if(source.toLowerCase().endsWith(".amr")) {
            this.player = Manager.createPlayer(stream, "audio/amr");
         }

         // realize and prefetch prepare playback so start can begin at once; a loop count of -1
         // repeats without end.
         this.player.realize();
         this.player.setLoopCount(-1);
         this.player.prefetch();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (MediaException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void setLoopCount(int count) {
      if(this.player != null) {
         this.player.setLoopCount(count);
      }

   }

   /**
    * Looks up VolumeControl again on every call so a player made by play is picked up; level is
    * kept as a byte and should stay within VolumeControl's 0 to 100.
    */
   public final void setVolume(int level) {
      this.volume = (byte)level;
      if(this.player != null) {
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
      }

      if(this.volumeControl != null) {
         this.volumeControl.setLevel(this.volume);
      }

   }

   public final void start() {
      if(this.player != null) {
         try {
            this.player.start();
         } catch (MediaException e) {
            e.printStackTrace();
         }
      }

   }

   public final void stop() {
      if(this.player != null) {
         try {
            this.player.stop();
         } catch (MediaException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * close is skipped when DebugFlags.keepPlayers is set, but the reference is dropped either way;
    * the garbage-collection request and 20 ms sleep run even when there was no player.
    */
   public final void release() {
      if(this.player != null) {
         this.player.deallocate();
         if(!DebugFlags.keepPlayers) {
            this.player.close();
         }

         this.player = null;
         this.volumeControl = null;
      }

      System.gc();

      try {
         Thread.sleep(20L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }
}

/*
 * Plays MIDI tracks cut from one shared byte array, which loadSounds fills from a resource holding
 * a track table followed by the concatenated track data. play looks for a cached Player for the
 * track, or creates and prefetches one, then starts it after stopping whatever was playing. The
 * static current and currentType describe the single active Player. Cached Players sit in three
 * parallel vectors, oldest first, guarded by synchronizing on queues, and a background thread
 * releases the oldest once more than three are held. loadSounds must run before play, since play
 * does nothing while soundData is null.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager extends Thread {
    public static byte[] soundData;
    /**
     * Row i holds track i's type in [0] and its start offset into soundData in [1]. The extra last
     * row holds the end offset of the final track, so track i spans [i][1] to [i+1][1].
     */
    public static int[][] trackIndex;
    
    private Thread worker;
    // [0] track keys, [1] players, [2] source streams
    public Vector[] queues = new Vector[3];
    public static Object current = null;
    public static int currentType = -1;

    public SoundManager() {
        int i;
        for (i = 0; i < this.queues.length; i++) {
            this.queues[i] = new Vector();
        }
        
        // run executes on this separate Thread wrapping the object; the SoundManager thread itself
        // is never started.
        this.worker = new Thread(this);
        this.worker.start();
    }

    // Releases the oldest cached player once more than three are cached
    private void drainQueues() {
        Player player = null;
        ByteArrayInputStream stream = null;
        
        synchronized (this.queues) {
            // The three vectors share indices, so entry 0 in each is the least recently played
            // track. Only one entry is dropped per call, and the Player is closed outside the
            // lock.
            if (this.queues[0].size() > 3 && this.queues[1].size() > 3) {
                player = (Player) this.queues[1].firstElement();
                stream = (ByteArrayInputStream) this.queues[2].firstElement();
                this.queues[1].removeElementAt(0);
                this.queues[0].removeElementAt(0);
                this.queues[2].removeElementAt(0);
            }
        }
        
        if (player != null) {
            player.deallocate();
            player.close();
        }
        
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Appends at the tail, marking the track as most recently used. Callers hold the queues lock
     * so the three vectors stay aligned.
     */
    private void enqueue(Object player, String key, ByteArrayInputStream stream) {
        this.queues[1].addElement(player);
        this.queues[0].addElement(key);
        this.queues[2].addElement(stream);
    }

    public final void run() {
        // Trimming runs once a second only until GameCanvas.isFullyLoaded returns true; after
        // that, run returns and the thread ends.
        while (!GameCanvas.isFullyLoaded()) {
            try {
                this.drainQueues();
                Thread.sleep(1000L);
            } catch (Exception e) {}
        }
    }

    public final void play(int track, int loopCount, int volume) {
        if (volume > 0 && soundData != null) {
            if (volume > 100) {
                volume = 100;
            }
            
            // Out-of-range loop counts, including 0 and negative values, become 200 repeats.
            if (loopCount <= 0 || loopCount > 200) {
                loopCount = 200;
            }
            
            try {
                // Any playing track is stopped before the lookup, so only one Player is active at
                // a time.
                stopAll();
                String key = Integer.toString(track);
                Object cached = null;
                currentType = trackIndex[track][0];
                
                synchronized (this.queues) {
                    for (int i = 0; i < this.queues[0].size(); i++) {
                        Object candidate = this.queues[0].elementAt(i);
                        if (candidate.equals(key)) {
                            cached = candidate;
                            break;
                        }
                    }
                }
                
                ByteArrayInputStream stream = null;
                
                if (cached == null) {
                    switch (currentType) {
                        case 2:
                            int offset = trackIndex[track][1];
                            // The length comes from the next row's offset. For example, offsets 0
                            // and 100 for tracks 0 and 1 give track 0 a length of 100 bytes.
                            int length = trackIndex[track + 1][1] - offset;
                            stream = new ByteArrayInputStream(soundData, offset, length);
                            Player player = Manager.createPlayer(stream, "audio/midi");
                            player.realize();
                            player.prefetch();
                            current = player;
                            break;
                        default:
                            // Only type 2, played as MIDI, is handled; other types throw, and the
                            // outer catch silently skips playback.
                            throw new Exception("Unsupport Type");
                    }
                }
                
                synchronized (this.queues) {
                    if (cached != null) {
                        int index;
                        switch (currentType) {
                            case 2:
                                // cached is the key string itself, so indexOf finds its slot.
                                // Removing it here and re-adding it below moves the track to the
                                // most recently used end.
                                index = this.queues[0].indexOf(cached);
                                if (index < 0) {
                                    // The trimming thread dropped it since the lookup; the lock
                                    // is held now, so a second call builds the track anew.
                                    this.play(track, loopCount, volume);
                                    return;
                                }
                                current = this.queues[1].elementAt(index);
                                stream = (ByteArrayInputStream) this.queues[2].elementAt(index);
                                this.queues[0].removeElementAt(index);
                                this.queues[1].removeElementAt(index);
                                this.queues[2].removeElementAt(index);
                                break;
                            default:
                                throw new Exception("Unsupport Type");
                        }
                    }
                    
                    this.enqueue(current, key, stream);
                }
                
                Player active;
                switch (currentType) {
                    case 2:
                        active = (Player) current;
                        try {
                            // If rewinding throws, the failure is ignored and the player starts
                            // from its current position.
                            active.setMediaTime(0L);
                        } catch (Exception e) {}
                        
                        active.setLoopCount(loopCount);
                        ((VolumeControl) active.getControl("VolumeControl")).setLevel(volume);
                        active.start();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Stops the active Player but leaves it in the cache for reuse, then clears current and
     * currentType even when stopping fails.
     */
    public static void stopAll() {
        try {
            switch (currentType) {
                case 2:
                    ((Player) current).stop();
                    currentType = -1;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        
        current = null;
        currentType = -1;
    }

    // Reads the track table (type and length per track) followed by the sound data
    public static void loadSounds(String path) {
        try {
            InputStream in;
            // A missing resource leaves soundData null, which makes play a no-op.
            if ((in = new Object().getClass().getResourceAsStream(path)) == null) {
                return;
            }
            
            int count = GameCanvas.readInt24(in);
            trackIndex = new int[count + 1][2];
            trackIndex[0][1] = 0;
            
            for (int i = 1; i <= count; i++) {
                trackIndex[i - 1][0] = GameCanvas.readInt24(in);
                // Offsets are running sums of the lengths. Lengths 100 and 250 give offsets 0, 100
                // and 350, and 350 becomes the size of soundData.
                trackIndex[i][1] = trackIndex[i - 1][1] + GameCanvas.readInt24(in);
            }
            
            soundData = new byte[trackIndex[count][1]];
            
            int read;
            // read may return fewer bytes than asked, so the loop continues until the array is
            // full. A stream that ends early throws, and the catch keeps whatever was already
            // assigned.
            for (int offset = 0; offset != soundData.length; offset += read) {
                if ((read = in.read(soundData, offset, soundData.length - offset)) < 0) {
                    throw new IOException();
                }
            }
            
            in.close();
        } catch (Exception e) {}
    }
}

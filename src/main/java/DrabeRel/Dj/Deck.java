package DrabeRel.Dj;

import DrabeRel.Audio.BeatGridAnalyzer;
import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Audio.MainsAsioBus;
import DrabeRel.Main;
import DrabeRel.Utils.Unzip;
import DrabeRel.Utils.ZipMessage;

import QUPKaraokePlayer.EQProcessor;
import QUPKaraokePlayer.JavaSoundPlayer;
import QUPKaraokePlayer.PeakPyramid;
import QUPKaraokePlayer.PlayerSinks;
import QUPKaraokePlayer.Seekable;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One deck of the DJ console -- the unit both Deck A and Deck B are made of.
 *
 * <p>This bundles a {@link JavaSoundPlayer} with its own channel-strip slot on the mains bus
 * plus the render state ({@link DeckCdg}, a {@link DeckVideoSource} for the video background).
 * Loading a track sets the audio, the matching CDG, the video background and the waveform
 * together; callers just call {@code deck.load(path)}.
 *
 * <p>The deck also holds its FX rack, tempo (base plus a transient bend), key lock, sync state,
 * stereo balance and gain (trim times fader).
 *
 * @see DeckMixer
 * @see QUPKaraokePlayer.JavaSoundPlayer
 */
public final class Deck implements Seekable {

    /** Stable identity for routing, the mixer and persisted resources. */
    public enum Id { A, B }

    private final Id id;
    private final JavaSoundPlayer player;
    private final PlayerSinks sinks;

    // The deck's output stage: trim and fader are separate, and their product is what the
    // player gets as the deck gain.
    private volatile float trim = 1f;
    /**
     * The player only ever gets trim times fader. For example, trim 0.5 and fader 0.8 give a deck
     * gain of 0.4.
     */
    private volatile float faderGain = 1f;

    private volatile boolean cued = false;           // on the headphone cue bus
    private volatile String loadedPath;

    /** The deck-local CDG renderer, so colour tables and screen state are never shared between decks. */
    private final DeckCdg cdg = new DeckCdg();

    /** The deck's feed into the video background. */
    private final DeckVideoSource video;

    /** FX rack, built on first {@link #fx()} call and inserted into the player then. */
    private volatile DeckFx fx;

    /** Channel-strip slot on the mains bus, or -1 while not registered. */
    private volatile int busSlot = -1;
    /** Headphone-cue bus tap this deck writes to, or -1 while not registered. */
    private volatile int cueSlot = -1;

    /** Last reason a load was refused, or null -- the console surfaces this instead of a dark deck. */
    private volatile String lastError;

    public Deck(Id id, PlayerSinks sinks) {
        this.id = id;
        // A deck with no sink falls back to PlayerSinks.NONE.
        this.sinks = (sinks != null) ? sinks : PlayerSinks.NONE;
        // The player is built with the resolved sinks, never a null, so the deck and its player
        // always report to the same place.
        this.player = JavaSoundPlayer.forDeck(this.sinks);
        this.player.init();
        this.video = new DeckVideoSource(id.name(), this::elapsedSecondsExact, this::isScratching);
        player.setVolume(100);                 // the deck plays full scale into the strip; trim sets level
        // One daemon thread, so a pending seek never keeps the JVM alive. The field is declared
        // further down but must be set here because it is final.
        this.seekExec = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Deck-" + id + "-seek");
            t.setDaemon(true);
            return t;
        });
    }

    /** Stable identity, for routing, the mixer and persisted resources. */
    public Id id() { return id; }
    public String label() { return "Deck " + id; }

    /** The underlying player. */
    public JavaSoundPlayer player() { return player; }

    /** Deck-local CDG state -- {@link DeckCdg#frame()} for the picture, {@link #advanceCdg()} to draw. */
    public DeckCdg cdg() { return cdg; }

    /** Deck video feed. */
    DeckVideoSource video() { return video; }

    /** The deck's waveform peaks, from the player. */
    public PeakPyramid waveform() { return player.peakPyramid(); }

    /** @return true once this deck holds a bus slot.
     * Requires the mains bus to have been opened first. */
    public boolean registerOnBus() {
        // A negative slot means the bus refused, and busSlot stays at -1.
        int slot = MainsAsioBus.get().registerStripInput();
        if (slot < 0) return false;
        busSlot = slot;
        player.setBusSlot(slot);
        // The trim and fader may have been set before registration, so they are pushed to the
        // player now that it has a slot.
        applyGain();
        System.out.println("[Deck " + id + "] bus slot " + slot);
        return true;
    }

    /** Frees this deck's bus slot (console close). */
    public void releaseBus() {
        if (busSlot >= 0) {
            MainsAsioBus.get().unregisterStripInput(busSlot);
            busSlot = -1;
        }
    }

    public int busSlot() { return busSlot; }

    /** @return true once this deck holds a headphone-cue bus tap. */
    public boolean registerCue(HeadphoneCueBus cue) {
        if (cue == null) return false;
        // The tap is registered at 0f. The live state is then set from the cued flag, which may
        // have been set before the tap existed.
        int slot = cue.register("deck" + id, 0f);
        if (slot < 0) return false;
        cueSlot = slot;
        player.setCueSlot(slot);
        cue.setSourceLive(slot, cued);
        return true;
    }

    public int cueSlot() { return cueSlot; }

    public boolean isCued() { return cued; }

    /** Puts this deck on or off the cue bus. {@code cue} may be null. */
    public void setCued(HeadphoneCueBus cue, boolean on) {
        this.cued = on;
        // The flag is stored even without a bus or tap, so a later registerCue applies it.
        if (cue != null && cueSlot >= 0) cue.setSourceLive(cueSlot, on);
    }

    /** The deck's FX rack, built and inserted into the player on first use. */
    public DeckFx fx() {
        // The volatile field is read once into a local. The rack is built at a fixed 44100 and
        // inserted into the player only when first created.
        DeckFx f = fx;
        if (f == null) {
            f = new DeckFx(id, 44100f);
            fx = f;
            player.setInsert(f);
        }
        return f;
    }

    /** Loads a JSFX effect into this deck's rack; false when it fails to load. */
    public boolean loadEffect(java.io.File jsfx) {
        return fx().load(jsfx);
    }

    /**
     * Why the last {@link #load} of this deck was refused, or null if it did not fail. The
     * console reads this after a false load so a refused drop says why instead of sitting dark.
     */
    public String lastError() { return lastError; }

    /**
     * Loads a track onto this deck: the audio, the CDG found next to it (or inside the zip), the
     * video background and the waveform.
     *
     * <p><b>Zips:</b> a {@code .zip} is extracted under {@code data/deck/<id>/} and its inner
     * track is what loads. The zip path itself is kept as {@link #analysisPath()} and is what the
     * title and the beat-grid analysis are taken from. A refused load says why
     * ({@link #lastError()}) instead of sitting dark.
     *
     * @param path an audio or {@code .zip} file
     * @return true if the audio loaded
     */
    public boolean load(String path) {
        lastError = null;
        // A null or blank path is refused without going through fail(), so nothing is logged.
        if (path == null || path.trim().isEmpty()) { lastError = "no file"; return false; }
        // The caller's path is kept here because path is replaced by the inner track when a zip is
        // given.
        String requested = path;
        File f = new File(path);
        if (!f.exists()) { lastError = "file is missing"; return fail(path); }
        if (f.isDirectory()) { lastError = "that is a folder, not a track"; return fail(path); }
        if (!f.canRead()) { lastError = "file is not readable"; return fail(path); }

        File explicitCdg = null;
        // The suffix check ignores case, so ".ZIP" is unpacked too.
        if (path.toLowerCase().endsWith(".zip")) {
            File[] pair = unzipPair(f);
            if (pair == null) return fail(path);             // lastError already says why
            path = pair[0].getPath();
            explicitCdg = pair[1];
        }

        boolean ok;
        try {
            ok = player.loadKaraokeMP3Track(path);
        } catch (Throwable t) {
            lastError = t.getClass().getSimpleName();        // never let a bad file take the console down
            return fail(path);
        }
        if (ok) {
            // loadedPath, analysisPath and the title change only on success; a refused load leaves
            // the earlier values in place.
            loadedPath = path;
            analysisPath = requested;
            freshLoad = true;            // the track starts at 0; the first transport action must not re-open it
            // wire the deck's EQ into the new stream
            attachEq();
            // a new track: reset bend and sync, apply the tempo
            onNewStream(true);
            // Analysis is keyed by the requested path, which is the zip itself for a pack. Any
            // failure to queue it is ignored so the load still succeeds.
            try { BeatGridAnalyzer.get().request(requested); } catch (Throwable ignored) {}

            // A CDG found inside the zip wins. Otherwise the renderer looks for a sibling of the
            // audio file, which for a zip is a file in the extraction folder.
            if (explicitCdg != null) {
                cdg.loadFile(explicitCdg, path);
            } else {
                cdg.loadFor(path);
            }
            video.loadFor(path);

            // hand the waveform the path and length, then report the title
            sinks.waveformLoad(path, player.songLengthSeconds);
            // The title comes from the requested path, so a pack shows the zip's name rather than
            // the inner track's.
            loadedTitle = titleOf(requested);
            sinks.trackTitle(loadedTitle);
        } else {
            lastError = "unsupported or unreadable audio";
            // fail() only logs here; the method's result is ok, which is false.
            fail(path);
        }
        return ok;
    }

    /** Builds this deck's own EQ processor at the new stream's rate/channels and hands it to the sinks. */
    private void attachEq() {
        try {
            // The playback rate is truncated to an int, and a fresh processor is built for every
            // stream since rate and channels can change per track.
            EQProcessor eq = new EQProcessor(
                    (int) player.getPlaybackSampleRate(), player.getChannels());
            player.setEQProcessor(eq);
            sinks.attachEq(eq);
        } catch (Throwable t) {
            System.err.println("[Deck " + id + "] EQ not attached: " + t);
        }
    }

    /**
     * Extracts a pack zip and returns {@code [audio, cdgOrNull]}, or null (with {@link #lastError}
     * set) when there is nothing to play.
     */
    private File[] unzipPair(File zip) {
        try {
            // Each deck extracts into its own folder under its id, so loading a pack on one deck
            // never touches the other's files. Two folders take turns, and the one that holds the
            // loaded track is never wiped, so a zip that then fails leaves the loaded pack whole.
            File dest = Main.appFile("data/deck/" + id + "/0");
            String loaded = loadedPath;
            if (loaded != null && loaded.startsWith(dest.getPath() + File.separator)) {
                dest = Main.appFile("data/deck/" + id + "/1");
            }
            deleteContents(dest);   // an earlier pack off this folder
            dest.mkdirs();
            Unzip unzip = new Unzip(
                    zip.getPath(), dest.getAbsolutePath(), false, false);
            ZipMessage zm = unzip.getZipMessage();

            // The audio and CDG names come from the zip's own message; a null message counts as
            // having no audio.
            String audioName = (zm != null) ? zm.getMP3Name() : null;
            String cdgName   = (zm != null) ? zm.getCDGName() : null;
            if (audioName == null || audioName.trim().isEmpty()) {
                lastError = "no audio track inside that zip";
                return null;
            }
            File audio = new File(dest, audioName);
            // The named entry must exist as a regular file after extraction, not merely be listed.
            if (!audio.isFile()) { lastError = "zip extracted but the track is missing"; return null; }

            File cdg = null;
            if (cdgName != null && !cdgName.trim().isEmpty()) {
                File c = new File(dest, cdgName);
                // A CDG that is named but not extracted is dropped quietly. load() then falls back
                // to a sibling lookup instead of failing.
                if (c.isFile()) cdg = c;
            }
            return new File[] { audio, cdg };
        } catch (Throwable t) {
            lastError = "could not open that zip (" + t.getClass().getSimpleName() + ")";
            return null;
        }
    }

    /** Deletes everything inside {@code dir}, recursively, leaving the folder itself. */
    private static void deleteContents(File dir) {
        File[] kids = dir.listFiles();
        // listFiles returns null for a missing folder or a non-folder, which makes a first-ever
        // extraction a no-op here.
        if (kids == null) return;
        for (File k : kids) {
            // Children go first because a non-empty folder cannot be deleted. The result of each
            // delete is not checked.
            if (k.isDirectory()) deleteContents(k);
            k.delete();
        }
    }

    /**
     * This always returns false, so callers can write "return fail(path)" after setting lastError.
     */
    private boolean fail(String path) {
        System.err.println("[Deck " + id + "] cannot load: " + lastError + " -- " + path);
        return false;
    }

    /**
     * True from {@link #load} (or a paused streamed seek) until the deck is next played: the
     * stream is already open at the right spot, so {@link #play()} must not re-open it.
     */
    private volatile boolean freshLoad = false;

    /** Display title of the loaded track (the file name without extension), or null while empty. */
    private volatile String loadedTitle;

    /** Single worker so overlapping scrubs and skip-forwards queue in order instead of racing. */
    private final ExecutorService seekExec;

    /** Re-opens the loaded file as a fresh stream, keeping the tempo bend and sync state. */
    private boolean reopen() {
        // The volatile path is read once, so the whole re-open works on one value.
        String path = loadedPath;
        if (path == null) return false;
        if (!player.loadKaraokeMP3Track(path)) {
            System.err.println("[Deck " + id + "] reopen failed: " + path);
            return false;
        }
        attachEq();
        onNewStream(false);   // same track coming back -- keep the bend and sync
        return true;
    }

    /**
     * Resumes a paused deck; otherwise starts playback. A stopped file-backed deck that was not
     * freshly loaded or positioned re-opens its stream first.
     */
    public boolean play() {
        // A paused deck only resumes. Re-opening here would throw away the paused position.
        if (player.isPlaying() && player.isPaused()) { player.resumePlay(); return true; }
        // RAM-backed decks play from memory and need no re-open.
        if (!player.isRamBacked() && !freshLoad && !player.isPlaying() && !player.isPaused() && !reopen()) {
            return false;   // the file could not be re-opened
        }
        // The flag is cleared before play(), even if play() then fails, so the next attempt
        // re-opens.
        freshLoad = false;
        return player.play();
    }

    public void pause() { player.pause(); }

    public void resume() { seekExec.execute(player::resumePlay); }   // after any queued seek

    public void stop() { player.stopPlayback(); }

    /** Stops the audio thread and the seek worker, and unloads the video. */
    public void shutdown() {
        player.shutdownAndJoin();
        video.unload();
        seekExec.shutdown();
    }

    /**
     * Loads the next track onto this deck through {@link DeckMixer} and starts it, on the seek
     * worker.
     */
    public void advanceToNext() {
        // Running on the seek worker queues this behind any pending scrub. Locking on the deck
        // keeps it from interleaving with a needle drop's stop and re-open.
        seekExec.execute(() -> {
            synchronized (this) {
                DeckMixer mix = DeckMixer.get();
                // With no mixer there is nowhere to take a next track from, so nothing happens.
                if (mix == null) return;
                if (mix.loadNext(id)) play();
            }
        });
    }

    /** Current track path, or null if nothing is loaded. */
    public String loadedPath() { return loadedPath; }

    /** Track length in whole seconds, from the player. */
    public int lengthSeconds() { return player.songLengthSeconds; }

    /** Title of the loaded track, or null. */
    public String loadedTitle() { return loadedTitle; }

    /** Display title for a path -- its base name minus the extension ("cdub.zip" to "cdub"). */
    static String titleOf(String path) {
        // For example "a.b.mp3" gives "a.b". A leading-dot name such as ".cdub" is kept whole
        // because dot must be above 0.
        if (path == null) return "";
        String s = new java.io.File(path).getName();
        int dot = s.lastIndexOf('.');
        return (dot > 0) ? s.substring(0, dot) : s;
    }

    /** True while a loaded track on this deck is positioned but not playing. */
    public boolean hasPendingPosition() {
        if (player.isRamBacked()) {
            // RAM-backed: true only when parked at a position past the start, never while running.
            boolean idle = !player.isPlaying() || player.isPaused();
            // Parked exactly at frame 0 is not a pending position, since play() would start there
            // anyway.
            return idle && player.ramPlayheadFrames() > 0L;
        }
        // For a streamed deck, freshLoad alone marks a stream opened and positioned but not
        // started.
        return freshLoad && !player.isPlaying();
    }

    /**
     * Whole seconds played, from the player's clock. A RAM-backed deck that is not playing
     * reports its RAM playhead instead.
     */
    public int elapsedSeconds() {
        double ms = player.getCurrentTime();
        // The player reports milliseconds, truncated here, so 2999 ms reads as 2 seconds.
        if (ms > 0) return (int) (ms / 1000.0);
        // the clock reads 0 while not playing: a RAM-backed deck still knows where its playhead is
        if (player.isRamBacked() && !player.isPlaying()) return (int) player.ramPlayheadSeconds();
        return 0;
    }

    /**
     * Elapsed time in fractional seconds, from the same clock as {@link #elapsedSeconds()}.
     * Returns 0 before load/play.
     */
    public double elapsedSecondsExact() {
        double ms = player.getCurrentTime();
        if (ms > 0) return ms / 1000.0;
        // the clock reads 0 while not playing: a RAM-backed deck still knows where its playhead is
        if (player.isRamBacked() && !player.isPlaying()) return player.ramPlayheadSeconds();
        return 0;
    }

    /** Jumps to a position in whole seconds. Delegates to {@link #seekToSeconds}. */
    @Override
    public void seekTo(int targetSeconds) { seekToSeconds(targetSeconds); }

    /**
     * Jumps to a position in seconds. A RAM-backed deck seeks in place; if it declines, or the
     * deck is streamed, this falls through to {@link #seekToNeedleDrop}, which works in whole
     * seconds.
     */
    @Override
    public void seekToSeconds(double targetSeconds) {
        // Negative targets clamp to the start.
        double t = Math.max(0.0, targetSeconds);
        // The RAM path keeps fractional seconds. Only the streamed fallback rounds, so 12.6 s
        // becomes 13.
        if (player.isRamBacked() && player.seekToSeconds(t)) {
            if (!player.isPlaying()) freshLoad = false;   // a parked deck has moved -- don't let a later play re-open and wipe the position
            return;
        }
        seekToNeedleDrop((int) Math.round(t));
    }

    /**
     * Streamed seek: stops the player, re-opens the file and skips to the target second, then
     * plays again if it was playing. CDG, video and waveform stay as they are.
     *
     * <p>Runs on the seek worker, with the whole stop-reopen-skip in one block so no other queued
     * deck action runs while the stream is down.
     */
    private void seekToNeedleDrop(int targetSeconds) {
        String path = loadedPath;
        if (path == null) return;
        final int target = Math.max(0, targetSeconds);

        seekExec.execute(() -> {
            synchronized (this) {
                try {
                    // Measured here, once any earlier queued seek has settled, and before the stop
                    // below would make it false.
                    boolean wasPlaying = player.isPlaying();
                    boolean wasPaused = player.isPaused();
                    player.stopPlayback();
                    // If the file cannot be re-opened, the deck stays stopped and freshLoad is
                    // left as it was.
                    if (!reopen()) return;            // the file is gone -- nothing to reload
                    // A re-opened stream already starts at 0, so a target of 0 needs no skip.
                    if (target > 0) player.skipToSeconds(target);

                    if (wasPlaying) {
                        // the play() below must not treat the positioned stream as one to re-open
                        freshLoad = false;
                        // The player is called directly, bypassing the deck's play(), whose resume
                        // and re-open checks would act on a stream that is already positioned.
                        // Both under the player's lock, so its audio thread renders nothing
                        // before the pause lands: a paused deck stays paused, and silent, at the new spot.
                        synchronized (player) {
                            player.play();
                            if (wasPaused) player.pause();
                        }
                    } else {
                        // positioned but not started: the next play() starts from here
                        freshLoad = true;
                    }
                } catch (Throwable t) {
                    System.err.println("[Deck " + id + "] seek failed: " + t);
                }
            }
        });
    }

    // ===== scratch =====

    /** True between a successful {@link #grab()} and its {@link #releaseScratch}. */
    private volatile boolean scratching = false;

    /** What playback was doing when the hand took the deck, so the release gives it back. */
    private enum PreGrab { PLAYING, PARKED }
    /**
     * PARKED until the first grab records the real state.
     */
    private volatile PreGrab preGrab = PreGrab.PARKED;

    /** Frames the CDG stood still because the deck was being scratched. */
    private volatile long cdgFrozenFrames = 0;

    /**
     * @return true while the player is being scratched on this deck.
     */
    public boolean isScratching() {
        return player.isScratching();
    }

    /**
     * Touch in: start hand control at the current position -- the grab.
     *
     * <p>Works whether the deck was playing or parked; a parked deck is started so the hand can
     * move it. A grab while already scratching keeps the current scratch speed.
     *
     * @return false when nothing is loaded, the player cannot scratch, or the scratch could not start
     */
    public boolean grab() {
        if (loadedPath == null) return false;
        if (!player.canScratch()) return false;
        // The pre-grab state is captured only on a fresh grab. A re-grab mid-scratch keeps the
        // state from the first touch, so the final release still parks or plays correctly.
        if (!player.isScratching()) {
            preGrab = (player.isPlaying() && !player.isPaused()) ? PreGrab.PLAYING : PreGrab.PARKED;
        }
        // start from the current scratch speed, the deck's tempo if it was playing, or still
        double startSpeed = player.isScratching() ? player.scratchSpeed()
                : (preGrab == PreGrab.PLAYING) ? tempoRatio() : 0;
        if (!player.beginScratch(startSpeed)) return false;
        // A parked deck must be running for the hand to move it. If it will not start, the scratch
        // just begun is cancelled so the player is not left half in scratch mode.
        if (!player.isPlaying() && !play()) {
            player.cancelScratch();
            return false;
        }
        // The flag is set only after both the scratch and playback have started, so releaseScratch
        // does nothing after a failed grab.
        scratching = true;
        return true;
    }

    /** Moves the hand to {@code targetSeconds} at {@code velocityRatio}; the target is converted to frames at the playback rate. */
    public void scratchTo(double targetSeconds, double velocityRatio) {
        float sr = player.getPlaybackSampleRate();
        // An unknown rate of 0 or less falls back to 44100. For example, 2.5 s at 48000 Hz is
        // 120000 frames.
        if (sr <= 0) sr = 44100f;
        player.scratchHand(Math.max(0, targetSeconds) * sr, velocityRatio);
    }

    /** Releases the hand at {@code releaseVelocityRatio}; a deck that was parked before the grab
     * is told to park again. */
    public void releaseScratch(double releaseVelocityRatio) {
        if (!scratching) return;            // idempotent: callers needn't track it
        scratching = false;
        // The second argument is true when the deck was parked before the grab, so the release
        // brings it to rest instead of playing on.
        player.releaseScratch(releaseVelocityRatio, preGrab != PreGrab.PLAYING);
    }

    /**
     * Advances the CDG renderer to this deck's playing position.
     *
     * @return true if the renderer was advanced
     */
    public boolean advanceCdg() {
        if (!cdg.isLoaded()) return false;
        // Freeze the lyrics while the deck is being scratched.
        if (player.isScratching()) { cdgFrozenFrames++; return false; }
        cdg.advanceTo(elapsedSecondsExact() * 1000.0);
        return true;
    }

    /** How many frames the CDG stood still while this deck was scratched. */
    public long cdgFrozenFrames() { return cdgFrozenFrames; }

    // ===== tempo: base + bend =====

    /** The deck's stable rate as a ratio (1.0 = neutral). */
    private volatile double tempoBase = 1d;
    /**
     * The transient bend on top of the base -- sync's phase chase runs through this, never
     * {@link #setTempoPercent}, so a manual move and a sync correction do not overwrite each other.
     */
    private volatile double tempoBend = 0d;
    /** This deck's tempo range in percent (8 or 16); the base is clamped to it. */
    private volatile int tempoRangePercent = 8;
    /** Key lock: tempo changes without pitch change. Defaults on. */
    private volatile boolean keyLock = true;
    /** True while the base is set by sync; cleared by a manual change or a new track. */
    private volatile boolean synced = false;
    /** Why the last sync refused, or null. */
    private volatile String syncError;
    /** The deck's signed phase error to the other deck, in beats; {@code NaN} until first set. */
    private volatile double phaseErrorBeats = Double.NaN;

    /** The path the user loaded (the zip itself when a zip was loaded), as used for analysis. */
    private volatile String analysisPath;

    /** @return the loaded path as given to the analysis, or null. */
    public String analysisPath() { return analysisPath; }

    /** @return the base tempo as a ratio (1.0 = neutral). */
    public double tempoBase() { return tempoBase; }
    /** @return the transient bend as a ratio (0 when idle). */
    public double tempoBend() { return tempoBend; }
    /** @return the deck's total rate, base + bend. */
    public double tempoRatio() { return tempoBase + tempoBend; }
    /** @return the base tempo off neutral in percent, for the tempo-% readout. */
    public double tempoPercent() { return (tempoBase - 1.0) * 100.0; }
    /** @return the tempo range for this deck (8 or 16). */
    public int tempoRangePercent() { return tempoRangePercent; }
    /** @return true while key lock is on. */
    public boolean isKeyLock() { return keyLock; }

    /** @return true if this deck's base was set by sync and has not since been changed or reset. */
    public boolean isSynced() { return synced; }
    /** @return the reason the last sync refused, or null. */
    public String syncError() { return syncError; }

    /** The phase error in beats, or {@code NaN}. */
    public double phaseErrorBeats() { return phaseErrorBeats; }

    /**
     * Sets the deck's base tempo in percent -- a manual change: clamped to the deck's
     * {@link #tempoRangePercent}, it ends sync and zeroes any bend.
     */
    public void setTempoPercent(double percent) {
        double lim = tempoRangePercent;
        double p = Math.max(-lim, Math.min(lim, percent));
        // In an 8 % range, 12 % clamps to 8 and gives base 1.08; -3 % gives 0.97.
        tempoBase = 1.0 + p / 100.0;
        // manual change: the deck is no longer synced
        synced = false;
        syncError = null;
        tempoBend = 0.0;
        applyTempo();
    }

    /** Sets the base rate directly as a ratio, clamped to the deck's range. */
    void setTempoRatioBase(double ratio) {
        double lim = tempoRangePercent / 100.0;
        // In an 8 % range the ratio is held to 0.92..1.08. Sync and bend state are left alone
        // here.
        tempoBase = Math.max(1.0 - lim, Math.min(1.0 + lim, ratio));
        applyTempo();
    }

    /** Sets the transient bend in percent. */
    public void setTempoBendPercent(double percent) {
        // The bend is not clamped, so base plus bend can go outside the range. For example, -0.5 %
        // becomes -0.005.
        tempoBend = percent / 100.0;
        applyTempo();
    }

    /** Sets this deck's tempo range (16 for 16 or more, otherwise 8) and re-clamps the base. */
    public void setTempoRangePercent(int pct) {
        // Any value below 16, including negatives and 10, resolves to 8; 20 resolves to 16.
        tempoRangePercent = (pct >= 16) ? 16 : 8;
        // Narrowing 16 to 8 with a base of 1.12 pulls it to 1.08 without clearing sync.
        setTempoRatioBase(tempoBase);   // re-clamp to the resolved range
    }

    /**
     * Engages or disengages key lock. Off = pitch follows speed.
     */
    public void setKeyLock(boolean on) {
        keyLock = on;
        applyTempo();
    }

    /** Sync's mark on this deck, with the reason when sync refused. */
    void setSynced(boolean on, String error) {
        synced = on;
        syncError = error;
        // every end of sync drops the bend; guarded so plain bookkeeping doesn't re-apply the tempo
        if (!on && tempoBend != 0.0) {
            tempoBend = 0.0;
            applyTempo();
        }
    }

    /**
     * Folds the bend into the base and leaves sync: the deck keeps the rate it is actually at,
     * so nothing jumps.
     */
    public void commitTempoAndUnsync() {
        // For example, base 1.02 plus bend 0.003 becomes a base of 1.023. It is not re-clamped to
        // the range.
        double total = tempoBase + tempoBend;          // total ratio, base + bend
        tempoBase = total;                             // the rate becomes the base...
        tempoBend = 0.0;
        applyTempo();                                  // ...and the bend zeroes
        // The bend is already 0 by now, so setSynced only clears the flags and does not apply the
        // tempo a second time.
        setSynced(false, null);
    }

    /**
     * Moves only the transient bend -- the phase chase. No-op when not synced.
     */
    void setChaseBendPercent(double percent) {
        if (!synced) return;        // only a synced deck chases phase
        tempoBend = percent / 100.0;
        // If sync ended between the first check and the write, the bend just written is zeroed
        // again so an unsynced deck is not left bent.
        if (!synced) tempoBend = 0.0;
        applyTempo();
    }

    /** Stores this deck's phase error in beats. */
    void setPhaseErrorBeats(double err) { phaseErrorBeats = err; }

    /**
     * A new stream opened. On a new track, zeroes the bend and clears sync; either way
     * re-applies the tempo to the stream.
     */
    void onNewStream(boolean newTrack) {
        // A re-open of the same track (newTrack false) keeps the bend and sync, so a seek does not
        // break a running sync.
        if (newTrack) {
            tempoBend = 0.0;
            synced = false;
            syncError = null;   // a fresh load must not strand the console on a stale refusal
        }
        applyTempo();
    }

    /** The one seam into the player for rate and key lock. */
    private void applyTempo() {
        // For example, base 1.05 and bend -0.01 send 1.04 to the player.
        player.setDeckTempo(tempoBase + tempoBend, keyLock);
    }

    /**
     * Sets the deck's stereo balance, -100..+100 (0 = centre).
     */
    public void setBalancePercent(int percent) {
        // For example, -150 clamps to -100 and reaches the player as -1.0; +50 becomes 0.5.
        int p = Math.max(-100, Math.min(100, percent));
        balance = p;
        player.setDeckBalance(p / 100f);
    }

    /** @return the deck's current stereo balance in percent (0 = centre). */
    public int balancePercent() { return balance; }

    /** Per-deck stereo balance -100..+100 (0 = centre). */
    private volatile int balance = 0;

    /** Input trim (0..1). */
    public void setTrim(float t) { trim = clamp01(t); applyGain(); }

    public float trim() { return trim; }

    /** Channel fader (0..1); the deck gain is trim x fader. */
    void setFaderGain(float g) { faderGain = clamp01(g); applyGain(); }

    /** @return the channel fader (0..1). */
    public float faderGain() { return faderGain; }

    /**
     * This is the same product applyGain hands the player.
     */
    public float effectiveGain() { return trim * faderGain; }

    private void applyGain() {
        player.setDeckGain(effectiveGain());
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    @Override
    public String toString() { return label() + "[slot=" + busSlot + " gain=" + effectiveGain() + "]"; }
}

/*
 * Plays one network audio stream through a MediaPlayer, inside a service that the activity both
 * binds and starts. initMusicPlayer requests audio focus, builds a player, sets the stream source
 * and prepares it asynchronously; onPrepared starts playback three seconds later. The integer
 * estado tracks disconnected, connecting, playing, paused and error, and each change is pushed by
 * actualizaEstado to a weakly held delegate. Audio focus changes pause, duck, release or rebuild
 * the player, and notification taps arrive through onStartCommand as playPause calls. fin marks
 * the service as finishing so that no new player can be built, then stops it.
 */
package info.parsec.teibafm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class TeibaService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Set only by fin. Once true, initMusicPlayer returns at once, so focus regains or play
     * presses can't rebuild a player during shutdown.
     */
    boolean finalizando=false;

    /**
     * The no-argument Handler binds to the looper of the thread that initializes this class. It
     * runs the delayed start posted in onPrepared.
     */
    static Handler handler = new Handler();

    private MediaPlayer player = null;

    /**
     * Set when a transient focus loss paused the player; only then does regaining focus resume it.
     */
    private boolean pausadoPorFoco = false;

    /**
     * Held weakly so the service never keeps the activity alive. It is set to null on unbind, or
     * when the referenced delegate has been collected.
     */
    private WeakReference<TeibaServiceDelegate> delegadoWeak = null;

    public final static int kEstadoDesconectado = 0;
    public final static int kEstadoConectando = 1;
    public final static int kEstadoReproduciendo = 2;
    public final static int kEstadoEnPausa = 3;
    public final static int kEstadoError = 4;
    /**
     * Package-private so the activity can read it directly. It holds one of the five k constants
     * above.
     */
    int estado = kEstadoDesconectado;

    private final IBinder teibaBinder = new TeibaBinder();

    public TeibaService() {
    }

    //class to use the service
    public class TeibaBinder extends Binder {
        /**
         * The binder is used in-process, so the client receives the service instance itself.
         */
        TeibaService getService() {
            return TeibaService.this;
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();

        Util.depurar("TeibaService.onCreate()");

        estado = kEstadoDesconectado;

        initMusicPlayer();
    }

    public interface TeibaServiceDelegate {
        public void teibaServiceFinalizado(boolean hayError);
        public void teibaServiceHaCambiadoElEstado(int estado);
    }

    public void setDelegate(TeibaServiceDelegate del) {
        Util.depurar("TeibaService.setDelegate");
        this.delegadoWeak = new WeakReference<TeibaServiceDelegate>(del);

        // Gives the new delegate the current state right away, without waiting for the next
        // change.
        actualizaEstado();
    }

    public void initMusicPlayer() {
        Util.depurar("TeibaService.initMusicPlayer");

        if (finalizando) { return;}

        // Focus is requested only when no player exists. A rebuild that replaces an existing
        // player keeps the focus already held.
        if (player == null) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            // On denial no player is created, so a later playPause finds player null and retries
            // from the start.
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                estado = kEstadoError;
                actualizaEstado();
                Util.depurar("ERROR: No puedo obtener el Audio Focus");
                return;
            }
        }

        if (player != null) { releasePlayer(); }

        estado =kEstadoConectando;
        player = new MediaPlayer();

        // The partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);

        try {
            player.setDataSource("http://radio-stream.example:8000");

        } catch (IllegalArgumentException e) {
            Util.depurar("IllegalArgumentException " + e.getLocalizedMessage());
            estado = kEstadoError;
            finalizar();
            return;
        } catch (IllegalStateException e) {
            Util.depurar("IllegalStateException " + e.getLocalizedMessage());
            estado = kEstadoError;
            e.printStackTrace();
            finalizar();
            return;
        } catch (IOException e) {
            Util.depurar("IOException " + e.getLocalizedMessage());
            estado = kEstadoError;
            e.printStackTrace();
            finalizar();
            return;
        }

        // Returns at once; onPrepared or onError is called later.
        player.prepareAsync();

        actualizaEstado();
    }

    public void stop(){
        estado = kEstadoDesconectado;
        finalizar();
    }

    public void playPause(){
        // A manual press cancels any pending focus-driven resume, so a later focus gain won't
        // override the user's choice.
        pausadoPorFoco = false;

        // With no player (after stop, an error or a full focus loss), the press starts a fresh
        // connection instead of toggling.
        if (player == null) {
            initMusicPlayer();
            return;
        }

        // A player still preparing can't be started; onPrepared starts it.
        if (estado == kEstadoConectando) { return; }

        if (player.isPlaying()) {
            player.pause();
            estado = kEstadoEnPausa;
        } else {
            player.start();
            estado = kEstadoReproduciendo;
        }

        actualizaEstado();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return teibaBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        releasePlayer();
        this.delegadoWeak = null;
        estado = kEstadoDesconectado;
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Util.depurar("TeibaService - onPrepared");

        //reproducir despues de 3 segundos para cargar los primeros buffers de audio
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player != null) {
                        estado = kEstadoReproduciendo;
                        player.start();
                    } else {
                        estado = kEstadoDesconectado;
                    }
                } catch (Exception e) {
                    estado = kEstadoError;
                }
                actualizaEstado();
            }
        }, 3000);
    }


    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false makes MediaPlayer also call onCompletion, which does nothing here.
        estado = kEstadoError;
        finalizar();
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the service is killed, a sticky restart delivers a null intent, which is only
        // logged.
        if (intent == null) {
            Util.depurar("TeibaService - onStartCommand intent null");
        } else {
            boolean esCreacion = intent.getBooleanExtra("creacion", false);
            if (!esCreacion) { //llamada desde la notificacion produce un cambio en el estado play/pause
                playPause();
            }
        }

        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**
     * stop throws IllegalStateException on a player that was never prepared, for example one still
     * connecting. That exception is swallowed so release and clearing the field still happen.
     */
    private void releasePlayer() {
        if (player != null) {

            try {
                player.stop();
            } catch (IllegalStateException ise) {}


            player.release();
            player = null;
        }
    }

    /**
     * Leaves estado as the caller set it (error or disconnected) and reports it. Unlike fin, it
     * neither stops the service nor sets finalizando, so playPause can rebuild the player later.
     */
    private void finalizar() {

        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

        actualizaEstado();
    }

    private void actualizaEstado() {
        Util.depurar("TeibaService.actualizaEstado");

        // With no delegate, changes pass silently; the next setDelegate pushes the current state.
        if (delegadoWeak==null) {return;}
        TeibaServiceDelegate tsd = delegadoWeak.get();
        // The activity was collected. Clearing the reference makes later calls return at the first
        // check.
        if (tsd==null) {
            delegadoWeak = null;
            Util.depurar("DELEGADO ES NULL !!!");
            return;
        }

        tsd.teibaServiceHaCambiadoElEstado(estado);
    }

    /**
     * Called from the activity's onDestroy. It doesn't notify the delegate.
     */
    public void fin() {
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        finalizando = true;
        stopSelf();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // On regaining focus, rebuild the player or resume one that a transient loss paused,
            // and restore full volume after any ducking.
            case AudioManager.AUDIOFOCUS_GAIN:
                // A player released by a full loss is rebuilt, and playback restarts through
                // onPrepared.
                if (player == null) {
                    initMusicPlayer();
                } else if (pausadoPorFoco) {
                    player.start();
                    estado = kEstadoReproduciendo;
                    actualizaEstado();
                }
                pausadoPorFoco = false;
                if (player != null) {
                    player.setVolume(1.0f, 1.0f);
                }
                break;

            // On a permanent loss the player is released and disconnected is reported. Focus isn't
            // abandoned here; a play press later rebuilds through initMusicPlayer.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (player == null) { return; }
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
                player = null;
                estado = kEstadoDesconectado;
                actualizaEstado();
                break;

            // Only a playing player is paused and flagged, so a stream the user had paused stays
            // paused when focus returns.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player == null) { return; }
                if (player.isPlaying()) {
                    player.pause();
                    pausadoPorFoco = true;
                    estado = kEstadoEnPausa;
                    actualizaEstado();
                }
                break;

            // Ducking lowers the volume to 10%, and the AUDIOFOCUS_GAIN case restores it to 1.0.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player == null) { return; }
                if (player.isPlaying()) {
                    player.setVolume(0.1f, 0.1f);
                }
                break;
        }

    }
}

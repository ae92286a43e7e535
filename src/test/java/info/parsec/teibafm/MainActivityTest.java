/*
 * Robolectric tests that open MainActivity against a TeibaService created by hand and bound
 * through the shadow application, then drive the stream with buttons, notification intents and
 * audio-focus callbacks. Each test starts with abre(), which builds the service before the
 * activity so that the activity's bind call finds it. Tests then run the main looper with
 * esperaAlPlayer() to let the player start. Results are read back through the status TextView, the
 * service's private player field and the shadow notification and audio managers.
 */
package info.parsec.teibafm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app's jobs as Android would join MainActivity and TeibaService, on Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Source every test player is expected to use; the media info and exceptions below are
     * registered against this key.
     */
    private static final DataSource STREAM = DataSource.toDataSource("http://radio-stream.example:8000");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final NotificationManager notificaciones =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set by abre(); every helper that reads the service or screen assumes abre() ran first.
     */
    private ServiceController<TeibaService> servicio;
    private ActivityController<MainActivity> pantalla;

    /**
     * Runs before each test, so the stream info is registered before abre() creates any player.
     */
    @Before
    public void stream() {
        // An hour-long stream that is prepared as soon as the main looper runs.
        ShadowMediaPlayer.addMediaInfo(STREAM, new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Binding creates the service, as BIND_AUTO_CREATE does; then MainActivity is launched. */
    private MainActivity abre() {
        // The service must exist before its binder can be handed to the shadow, so it is created
        // first.
        servicio = Robolectric.buildService(TeibaService.class).create();
        // Without this mapping, Robolectric would not deliver the service connection when the
        // activity binds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TeibaService.class), servicio.get().onBind(null));
        // setup() takes the activity through create, start and resume in one call.
        pantalla = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks the activity and service posted, such as the connection callback, so the
        // state reads as after launch.
        shadowOf(getMainLooper()).idle();
        return pantalla.get();
    }

    /** Lets a prepared player reach onPrepared's delayed start. */
    private void esperaAlPlayer() {
        // The first idle runs the prepare callback; idleFor then moves the clock three seconds so
        // the delayed start inside onPrepared fires.
        shadowOf(getMainLooper()).idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Shared precondition for tests that start from a playing stream; it fails early if startup
     * did not reach "Reproduciendo".
     */
    private void reproduciendo() {
        abre();
        esperaAlPlayer();
        assertEquals("Reproduciendo", estado());
    }

    private String estado() {
        return ((TextView) pantalla.get().findViewById(R.id.estado)).getText().toString();
    }

    private void pulsa(int boton) {
        pantalla.get().findViewById(boton).performClick();
    }

    private MediaPlayer player() {
        // Reads the service's private field by reflection; the tests expect it to be null once the
        // player is released.
        return ReflectionHelpers.getField(servicio.get(), "player");
    }

    private Notification notificacion() {
        // The service's ongoing notification is looked up under id 0.
        return shadowOf(notificaciones).getNotification(0);
    }

    @Test
    public void abreConectaYReproduce() {
        MainActivity actividad = abre();

        // Fullscreen is checked on the window flags as a bit test, since other flags may be set
        // too.
        assertTrue((actividad.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Intent inicio = shadowOf(app).getNextStartedService();
        assertEquals(TeibaService.class.getName(), inicio.getComponent().getClassName());
        // The start intent sent at launch carries "creacion" set to true;
        // accionDeLaNotificacionAlternaPeroLaCreacionNo checks that this intent does not toggle
        // playback.
        assertTrue(inicio.getBooleanExtra("creacion", false));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Before the looper advances, the player is still preparing, so the screen shows
        // "Conectando".
        assertEquals("Conectando", estado());

        Notification n = notificacion();
        assertEquals("Teiba FM", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Pulse para abrir la app", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals("Reproducir/Pausar", n.actions[0].title.toString());

        esperaAlPlayer();
        assertEquals("Reproduciendo", estado());
        assertTrue(player().isPlaying());
    }

    @Test
    public void botonPauseAlternaYTrasPararReconecta() {
        reproduciendo();
        pulsa(R.id.botonPause);
        assertEquals("En pausa", estado());
        assertFalse(player().isPlaying());
        pulsa(R.id.botonPause);
        assertEquals("Reproduciendo", estado());
        assertTrue(player().isPlaying());

        // Stop releases the player; the following pause press builds a new one instead of
        // resuming.
        pulsa(R.id.botonStop);
        pulsa(R.id.botonPause);
        assertEquals("Conectando", estado());
        // A press while the new player is still preparing does not start it early.
        pulsa(R.id.botonPause);
        assertEquals("Conectando", estado());
        esperaAlPlayer();
        assertEquals("Reproduciendo", estado());
    }

    @Test
    public void botonStopLiberaElPlayer() {
        reproduciendo();
        MediaPlayer p = player();
        pulsa(R.id.botonStop);
        // END is the shadow's state after release, so this proves the old player was released and
        // not just stopped.
        assertEquals(State.END, shadowOf(p).getState());
        assertNull(player());
        assertEquals("Desconectado", estado());
        // Stopped, the service gives up audio focus, so no focus change can restart the stream.
        assertEquals(servicio.get(), shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void accionDeLaNotificacionAlternaPeroLaCreacionNo() {
        reproduciendo();
        // Start ids 1, 2 and 3 stand for successive deliveries; the creation intent is resent
        // first and must leave playback unchanged.
        servicio.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertEquals("Reproduciendo", estado());

        // The intent inside the notification's first action; sending it twice pauses and then
        // resumes.
        Intent accion = shadowOf(notificacion().actions[0].actionIntent).getSavedIntent();
        servicio.withIntent(accion).startCommand(0, 2);
        assertEquals("En pausa", estado());
        servicio.withIntent(accion).startCommand(0, 3);
        assertEquals("Reproduciendo", estado());
    }

    @Test
    public void focoDeAudio() {
        reproduciendo();
        // The listener from the service's most recent focus request; calling it directly simulates
        // the system's focus changes.
        AudioManager.OnAudioFocusChangeListener foco = shadowOf(audio).getLastAudioFocusRequest().listener;

        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("En pausa", estado());
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Reproduciendo", estado());
        assertTrue(player().isPlaying());

        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duckable loss lowers the left channel to 0.1 and keeps playing; regaining focus
        // restores 1.0.
        assertEquals(0.1f, shadowOf(player()).getLeftVolume(), 0f);
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0f);

        // Focus coming back does not undo the user's own pause.
        pulsa(R.id.botonPause);
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("En pausa", estado());
        assertFalse(player().isPlaying());

        MediaPlayer p = player();
        // A permanent loss releases the player, unlike the transient losses above, which only
        // pause it.
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.END, shadowOf(p).getState());
        assertEquals("Desconectado", estado());
    }

    @Test
    public void focoRechazadoAlEmpezar() {
        // Must be set before abre(), because the focus request happens during startup; with no
        // focus the service keeps no player.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        abre();
        assertNull(player());
        assertEquals("Error", estado());
    }

    @Test
    public void errorDelStream() {
        abre();
        // An unknown media error during preparation makes the service drop the player and show
        // "Error".
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(player());
        assertEquals("Error", estado());
    }

    @Test
    public void fuenteQueFalla() {
        // Makes loading this source throw, so startup fails before any prepare callback.
        ShadowMediaPlayer.addException(STREAM, new IOException("sin red"));
        abre();
        assertNull(player());
        assertEquals("Error", estado());
    }

    @Test
    public void cerrarLaAppFinalizaElServicio() {
        abre();
        MediaPlayer p = player();
        // Destroying the activity is enough for the service to release the player, clear its
        // notification and stop itself.
        pantalla.destroy();
        assertEquals(State.END, shadowOf(p).getState());
        assertTrue(shadowOf(notificaciones).getAllNotifications().isEmpty());
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());

        // Neither onPrepared's pending start nor a later toggle builds a player after fin().
        esperaAlPlayer();
        // Called directly on the service, as a toggle would arrive after the activity is gone.
        servicio.get().playPause();
        assertNull(player());
    }

    @Test
    public void reinicioStickyNoAlterna() {
        reproduciendo();
        // A null intent is how a sticky service is restarted by the system; it must return
        // START_STICKY and must not toggle playback.
        assertEquals(Service.START_STICKY, servicio.get().onStartCommand(null, 0, 4));
        assertEquals("Reproduciendo", estado());
        assertTrue(player().isPlaying());
    }
}

package info.parsec.teibafm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.WindowManager;
import android.widget.TextView;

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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app's jobs as Android would join MainActivity and TeibaService, on Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final DataSource STREAM = DataSource.toDataSource("http://radio-stream.example:8000");

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificaciones =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<TeibaService> servicio;
    private ActivityController<MainActivity> pantalla;

    @Before
    public void stream() {
        // An hour-long stream that is prepared as soon as the main looper runs.
        ShadowMediaPlayer.addMediaInfo(STREAM, new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Binding creates the service, as BIND_AUTO_CREATE does; then MainActivity is launched. */
    private MainActivity abre() {
        servicio = Robolectric.buildService(TeibaService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TeibaService.class), servicio.get().onBind(null));
        pantalla = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return pantalla.get();
    }

    /** Lets a prepared player reach onPrepared's delayed start. */
    private void esperaAlPlayer() {
        shadowOf(getMainLooper()).idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private String estado() {
        return ((TextView) pantalla.get().findViewById(R.id.estado)).getText().toString();
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(servicio.get(), "player");
    }

    private Notification notificacion() {
        return shadowOf(notificaciones).getNotification(0);
    }

    @Test
    public void abreConectaYReproduce() {
        MainActivity actividad = abre();

        assertTrue((actividad.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Intent inicio = shadowOf(app).getNextStartedService();
        assertEquals(TeibaService.class.getName(), inicio.getComponent().getClassName());
        assertTrue(inicio.getBooleanExtra("creacion", false));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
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
}

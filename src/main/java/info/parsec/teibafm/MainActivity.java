/*
 * Runs the player screen and links it to the playback service. On first start it both binds and
 * starts the service, posts an ongoing notification, and registers itself as the service's
 * delegate. The service reports state changes through two delegate callbacks, which may arrive off
 * the UI thread, so both move to the UI thread before refreshing the status label. The buttons
 * forward to the service; if the service reference was cleared, the pause button creates the
 * service again. onDestroy tells the service to finish, unbinds and removes the notification.
 */
package info.parsec.teibafm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Random;

public class MainActivity extends Activity implements TeibaService.TeibaServiceDelegate{

    /**
     * Set only once the binding connects; null before that, and after the service disconnects or
     * reports that it has finished.
     */
    private TeibaService teibaService;
    /**
     * Acts as a guard: while non-null, crearTeibaService does nothing. It is cleared when the
     * service finishes or the activity is destroyed, so the service can be created again.
     */
    private Intent playIntent=null;
    private boolean teibaBound = false;

    /**
     * Kept from teibaServiceFinalizado so that, with no service present, actualizaEstado shows
     * "Error" rather than "Desconectado".
     */
    private boolean hayError = false;

    //connect to the service
    private ServiceConnection teibaConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TeibaService.TeibaBinder teibaBinder = (TeibaService.TeibaBinder)service;
            //get service
            teibaService = teibaBinder.getService();

            // setDelegate immediately pushes the service's current state back through
            // teibaServiceHaCambiadoElEstado, so the label is refreshed as soon as the binding
            // connects.
            teibaService.setDelegate(MainActivity.this);
            teibaBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            teibaBound = false;
            teibaService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); //Will hide the title

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //Remove notification bar

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

    }

    @Override
    protected void onStart() {
        super.onStart();
        crearTeibaService();
        Util.depurar("MainActivity.onStart()");
    }

    /**
     * Binding gives a direct reference to the service, and starting it keeps it running on its own
     * (START_STICKY). The "creacion" extra tells onStartCommand not to toggle playback for this
     * start.
     */
    private void crearTeibaService(){
        Util.depurar("MainActivity.crearTeibaService()");
        hayError = false;

        if(playIntent==null){

            playIntent = new Intent(this, TeibaService.class);
            playIntent.putExtra("creacion", true);

            bindService(playIntent, teibaConnection, Context.BIND_AUTO_CREATE);

            Util.depurar("MainActivity.crearTeibaService - startService()");
            startService(playIntent);

            mostrarNotificacion();
        }
    }

    private void mostrarNotificacion(){
        Intent notIntent = new Intent(this, MainActivity.class);
        Random generator = new Random();

        // Tapping the notification body reopens this activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 1, new Intent(this.getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // This intent carries no "creacion" extra, so onStartCommand reads false and calls
        // playPause. That makes the notification action a play/pause toggle.
        final PendingIntent pausePendingIntent = PendingIntent.getService(this.getApplicationContext(), 1, new Intent(this.getApplicationContext(), TeibaService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo_sin_fondo_mini)
                .setContentTitle("Teiba FM")
                .setContentText("Pulse para abrir la app")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.play_pausa_mini, "Reproducir/Pausar",pausePendingIntent)
                .build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means a repeated post replaces the existing notification, and onDestroy's
        // cancelAll removes it.
        nm.notify(0, notification);
    }

    /**
     * Touches a view, so it must run on the UI thread. It maps the service's estado field, read
     * directly, to a label; a value outside the five constants shows "?".
     */
    public void actualizaEstado(){

        TextView estado = findViewById(R.id.estado);

        // With no service, only the last reported finish reason decides the text.
        if(teibaService==null){
            if (hayError){
                estado.setText("Error");
            } else {
                estado.setText("Desconectado");
            }
            return;
        }

        if (teibaService.estado == TeibaService.kEstadoDesconectado){
            estado.setText("Desconectado");
        } else if (teibaService.estado == TeibaService.kEstadoConectando){
            estado.setText("Conectando");
        } else if (teibaService.estado == TeibaService.kEstadoReproduciendo){
            estado.setText("Reproduciendo");
        } else if (teibaService.estado == TeibaService.kEstadoEnPausa){
            estado.setText("En pausa");
        }  else if (teibaService.estado == TeibaService.kEstadoError){
            estado.setText("Error");
        } else {
            estado.setText("?"); //not expected
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // fin releases the player, abandons audio focus, blocks any later player rebuild and stops
        // the service.
        if (teibaService != null) {teibaService.fin();}
        teibaService = null;
        playIntent = null;
        // Unbinds only if a connection is recorded, because unbinding a connection that isn't
        // bound throws IllegalArgumentException.
        if (teibaBound) { unbindService(teibaConnection); }
        teibaBound = false;

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancelAll();

        super.onDestroy();
    }

    /**
     * With no service reference, this rebuilds the service. That works because
     * teibaServiceFinalizado also cleared playIntent, so the guard in crearTeibaService passes.
     */
    public void botonPause(View v){
        if (teibaService!=null){
            teibaService.playPause();
        } else {
            crearTeibaService();
        }
    }

    /**
     * stop releases the player but keeps the service, so a later pause press reaches playPause,
     * which builds a new player.
     */
    public void botonStop(View v){
        if (teibaService!=null){
            teibaService.stop();
        }
        Util.depurar("botonStop");
    }


    @Override
    public void teibaServiceFinalizado(boolean hayError) {
        Util.depurar("MainActivity.teibaServiceFinalizado()");
        teibaService = null;
        playIntent = null;
        teibaBound = false;
        this.hayError = hayError;

        //el delegado puede estar en otro thread
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                actualizaEstado();
            }
        });

    }

    @Override
    public void teibaServiceHaCambiadoElEstado(int estado) {
        Util.depurar("MainActivity.teibaServiceHaCambiadoElEstado");
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                actualizaEstado();
            }
        });
    }

}

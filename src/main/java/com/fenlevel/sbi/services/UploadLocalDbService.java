/*
 * Uploads the app's local database file sbi.db to Firebase Storage and shows the upload's progress
 * and result in a foreground notification. onStartCommand builds the notification, starts
 * WorkThread and goes foreground. WorkThread only starts the asynchronous putFile, and the
 * failure, progress and success listeners update the notification later. Both the failure and
 * success listeners stop the service and leave the final text on screen.
 */
package com.fenlevel.sbi.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.ui.MainActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.Calendar;

public class UploadLocalDbService extends Service {
    private static final int ONGOING_NOTIFICATION = 1;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(new Intent(this, MainActivity.class))
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.toolbar_logo)
                .setContentIntent(pendingIntent);

        new WorkThread().start();
        startForeground(ONGOING_NOTIFICATION, notificationBuilder.build());

        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class WorkThread extends Thread {
        @Override
        public void run() {
            // Points at the database file by name through getDatabasePath, so the upload reads the
            // file on disk rather than going through a database connection.
            Uri fileUri = Uri.fromFile(UploadLocalDbService.this.getBaseContext().getDatabasePath("sbi.db"));
            FirebaseStorage storage = FirebaseStorage.getInstance();
            // The object name is the current time in milliseconds, the shopping id and the user id
            // joined by dashes. For example, 1000, 7 and 3 give "1000-7-3.db". Globals.usuario
            // must be set before the service starts.
            String time = Calendar.getInstance().getTime().getTime() +
                    "-" + Globals.usuario.shoppingId.toString() +
                    "-" + Globals.usuario.getId().toString();
            StorageReference storageReference = storage.getReferenceFromUrl("gs://sbi-assets/localdbs/" + time + ".db");
            storageReference.putFile(fileUri)
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    stopForeground(false);
                    stopSelf();
                    notificationBuilder.setContentText("Falha no envio da análise!");
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(ONGOING_NOTIFICATION, notificationBuilder.build());
                }
            })
            .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // The byte counts are cast to int because setProgress takes ints. Each
                    // snapshot updates the same notification id.
                    int current = (int) taskSnapshot.getBytesTransferred();
                    int max = (int) taskSnapshot.getTotalByteCount();
                    notificationBuilder.setContentText("Enviando análise");
                    notificationBuilder.setProgress(max, current, false);
                    notificationManager.notify(ONGOING_NOTIFICATION, notificationBuilder.build());
                }
            })
            .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // stopForeground(false) keeps the notification so the success text stays
                    // visible after the service stops.
                    stopForeground(false);
                    stopSelf();
                    notificationBuilder.setContentText("Análise enviada com sucesso!");
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(ONGOING_NOTIFICATION, notificationBuilder.build());
                }
            });
        }
    }
}

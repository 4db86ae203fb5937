/*
 * Sets up the home-screen widget's click targets: tapping the widget body opens ActivityMain, and
 * the previous, pause and next buttons start MainService with one boolean extra each. After
 * building the RemoteViews, onUpdate asks the service to fill in the widget's details and then
 * applies the same views to every widget ID passed in.
 */
package renvania.musicplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import renvania.music.audio.musicplayer.R;

public class Widget1 extends AppWidgetProvider {
    int pendingFlags;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // Update-current lets each rebuild refresh the extras, and immutable keeps holders
            // from altering the intents.
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            Intent mainIntent = new Intent(context, ActivityMain.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Lets ActivityMain tell a widget launch apart from a normal launch.
            mainIntent.putExtra("intent", "start_from_widget");
            PendingIntent MpendingIntent = PendingIntent.getActivity(context, 100, mainIntent, pendingFlags);
            Intent prevIntent = new Intent(context, MainService.class);
            prevIntent.putExtra("widget_prev", true);
            Intent pauseIntent = new Intent(context, MainService.class);
            pauseIntent.putExtra("widget_pause", true);
            Intent nextIntent = new Intent(context, MainService.class);
            nextIntent.putExtra("widget_next", true);
            // The three service intents differ only in extras, which do not make PendingIntents
            // distinct, so the separate request codes 101 to 103 keep each button's intent from
            // replacing another's.
            PendingIntent pendingIntentPrev = PendingIntent.getForegroundService(context, 101, prevIntent, pendingFlags);
            PendingIntent pendingIntentPause = PendingIntent.getForegroundService(context, 102, pauseIntent, pendingFlags);
            PendingIntent pendingIntentNext = PendingIntent.getForegroundService(context, 103, nextIntent, pendingFlags);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_1);
            remoteViews.setOnClickPendingIntent(R.id.widget1root, MpendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widprev, pendingIntentPrev);
            remoteViews.setOnClickPendingIntent(R.id.widpause, pendingIntentPause);
            remoteViews.setOnClickPendingIntent(R.id.widnext, pendingIntentNext);
            Intent actionIntent = new Intent(context, MainService.class);
            actionIntent.putExtra("fill_widget_details", true);
            // After a foreground start, the service has to call startForeground promptly or the
            // system stops it. In the background, newer Android versions refuse the start; the
            // click targets are still applied below.
            try {
                context.startForegroundService(actionIntent);
            } catch (Exception e) {

            }
            for (int i = 0; i < appWidgetIds.length; i++) {
                // Every widget instance receives the same layout and click targets.
                appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
            }
        } catch (Exception e) {

        }
    }
}

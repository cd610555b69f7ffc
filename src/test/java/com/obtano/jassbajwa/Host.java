package com.obtano.jassbajwa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for the tests: binds the screens to the app's services and runs the
 * services they start, as the device would.
 */
final class Host
{
    /** Where the app's AsyncTasks wait until idle() runs them. */
    private static final PausedExecutorService tasks = new PausedExecutorService();

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.setupService(AudioService.class);
    final AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);

    Host()
    {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Every clip and stream plays for two seconds on the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Assets are told apart by their place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        bind(AudioService.class, audio, "com.obtano.jassbajwa.audio.action.START",
            audio.getPlayAction());
        bind(AudioCacheService.class, cache, AudioCacheService.ACTION_START);
    }

    private void bind(final Class<? extends Service> type, final Service service,
            final String... actions)
    {
        for( String action : actions ) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, type), new ComponentName(app, type),
                service.onBind(null));
        }
    }

    /** Starts a screen as the launcher does and runs what it starts. */
    <T extends Activity> ActivityController<T> start(final Class<T> screen)
    {
        final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        run();
        return controller;
    }

    /**
     * Runs every started service, and every service those start, until none is left; the
     * bound services keep their one instance.
     */
    void run()
    {
        final ShadowApplication shadow = shadowOf(app);
        idle();
        for( Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            final String name = intent.getComponent().getClassName();
            if( name.equals(AudioService.class.getName()) ) {
                audio.onStartCommand(intent, 0, 1);
            } else if( name.equals(AudioCacheService.class.getName()) ) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                handle(intent);
            }
            idle();
        }
    }

    private static void handle(final Intent intent)
    {
        try {
            @SuppressWarnings("unchecked")
            final Class<? extends IntentService> type =
                (Class<? extends IntentService>)Class.forName(intent.getComponent().getClassName());
            final ServiceController<? extends IntentService> controller =
                Robolectric.buildService(type, intent).create();
            final Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            work.invoke(controller.get(), intent);
            controller.destroy();
        } catch( ReflectiveOperationException x ) {
            throw new AssertionError(x);
        }
    }

    /** Runs the background tasks and what is due on the main thread, until both are done. */
    static void idle()
    {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while( tasks.runAll() > 0 );
    }

    /** The list's rows, laid out. */
    static RecyclerView list(final Activity screen)
    {
        final RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The titles the list shows, top to bottom. */
    static List<String> titles(final Activity screen)
    {
        final RecyclerView list = list(screen);
        final List<String> titles = new ArrayList<String>();
        for( int i = 0; i < list.getChildCount(); i++ ) {
            titles.add(text(list.getChildAt(i), R.id.track_row_title));
        }
        return titles;
    }

    /** The context menu a long press on a row opens; findItem takes the entry's title id. */
    static ContextMenuBuilder contextMenu(final Activity screen, final int row)
    {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen) {
            @Override
            public MenuItem findItem(final int titleId) {
                for( int i = 0; i < size(); i++ ) {
                    if( getItem(i).getTitle().toString().equals(screen.getString(titleId)) ) {
                        return getItem(i);
                    }
                }
                return null;
            }
        };
        list(screen).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    static String text(final Activity screen, final int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    static String text(final View view, final int id)
    {
        return ((TextView)view.findViewById(id)).getText().toString();
    }
}

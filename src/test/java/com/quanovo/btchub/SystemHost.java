package com.quanovo.btchub;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric, which only records the services the app starts and the alarms it sets:
 * creates each started service once and hands it each start (an IntentService works through them on its own
 * worker thread), destroys a service when it stops itself or is stopped, fires the app's alarms when they are due,
 * and hands an explicit broadcast (a notification's pending intent) to the manifest's receiver only where Robolectric,
 * which delivers the others, drops it, so that each broadcast is received once. The device has room on its disk
 * (Robolectric's has none free).
 */
public class SystemHost
{
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int delivered;
    /** How far the device's clock has run ahead of the wall clock, which the app's code reads. */
    private long later;

    public SystemHost()
    {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    /** Runs what the app started or set, and what that starts in turn, until none of it is still working. */
    public void run() throws Exception
    {
        settle(true);
    }

    /** Lets a time pass, as the device's clock does, and runs what falls due in it. */
    public void after(Duration time) throws Exception
    {
        later += time.toMillis();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        run();
    }

    /**
     * Ends what runs, as the end of the app's process does: the open activities are paused, stopped and destroyed
     * (the app counts its screens in front, and their loaders close their cursors, which would otherwise close when
     * collected and update views of an ended test), the running services destroyed, and the app's threads end.
     */
    public void stop() throws Exception
    {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
        {
            instrumentation.callActivityOnPause(activity);
        }
        for (Stage stage : new Stage[]{Stage.STARTED, Stage.PAUSED})
        {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))
            {
                instrumentation.callActivityOnStop(activity);
            }
        }
        for (Stage stage : new Stage[]{Stage.CREATED, Stage.STOPPED})
        {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))
            {
                instrumentation.callActivityOnDestroy(activity);
            }
        }
        for (String name : new ArrayList<>(running.keySet()))
        {
            destroy(name);
        }
        settle(false);
    }

    private void settle(boolean starting) throws Exception
    {
        long end = System.currentTimeMillis() + 120000;
        for (int quiet = 0; quiet < 3; Thread.sleep(20))
        {
            shadowOf(Looper.getMainLooper()).idle();
            Object working = starting && step() ? this : working();
            quiet = working != null ? 0 : quiet + 1;
            if (working != null && System.currentTimeMillis() > end)
            {
                fail("still working: " + working);
            }
        }
    }

    private boolean step() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        boolean acted = false;
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; acted = true)
        {
            destroy(stop.getComponent().getClassName());
        }
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; acted = true)
        {
            start(start);
        }
        for (List<Intent> sent = shadowOf(app).getBroadcastIntents(); delivered < sent.size(); delivered++)
        {
            acted |= deliver(app, sent.get(delivered));
        }
        for (String name : new ArrayList<>(running.keySet()))
        {
            ShadowService service = shadowOf(running.get(name).get());
            if (service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == lastStartIds.get(name)))
            {
                destroy(name);
                acted = true;
            }
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
        {
            long now = alarm.type <= AlarmManager.RTC ? System.currentTimeMillis() + later : SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now)
            {
                shadowOf(alarms).fireAlarm(alarm);
                acted = true;
            }
        }
        return acted;
    }

    /**
     * An explicit broadcast to a receiver that the manifest declares, where Robolectric dropped it: Robolectric hands a
     * broadcast to each receiver registered with it (those of the manifest among them) whose filter takes the action,
     * or whose class the broadcast names.
     */
    private static boolean deliver(Application app, Intent broadcast) throws Exception
    {
        if (broadcast.getComponent() == null || !shadowOf(app).getReceiversForIntent(broadcast).isEmpty()
                || app.getPackageManager().queryBroadcastReceivers(broadcast, 0).isEmpty())
        {
            return false;
        }
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers())
        {
            if (registered.getBroadcastReceiver().getClass().getName().equals(broadcast.getComponent().getClassName()))
            {
                return false;
            }
        }
        ((BroadcastReceiver) Class.forName(broadcast.getComponent().getClassName()).newInstance()).onReceive(app, broadcast);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = running.get(name);
        if (service == null)
        {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, service);
        }
        int startId = lastStartIds.containsKey(name) ? lastStartIds.get(name) + 1 : 1;
        lastStartIds.put(name, startId);
        service.withIntent(intent).startCommand(0, startId);
    }

    private void destroy(String name)
    {
        ServiceController<? extends Service> service = running.remove(name);
        lastStartIds.remove(name);
        if (service != null)
        {
            service.destroy();
        }
    }

    /** What still works: an IntentService with starts left, an AsyncTask, or a thread in the app's code that isn't sleeping; else null. */
    private Object working()
    {
        for (ServiceController<? extends Service> service : running.values())
        {
            // One that has handled its last start has stopped itself, and is gone.
            if (service.get() instanceof IntentService)
            {
                return service.get();
            }
        }
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())
        {
            return tasks;
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
        {
            StackTraceElement[] stack = thread.getValue();
            boolean sleeping = stack.length > 0 && stack[0].getClassName().equals(Thread.class.getName()) && stack[0].getMethodName().startsWith("sleep");
            for (StackTraceElement frame : stack)
            {
                if (thread.getKey() != Thread.currentThread() && !sleeping && frame.getClassName().startsWith("com.quanovo."))
                {
                    return thread.getKey();
                }
            }
        }
        return null;
    }
}
